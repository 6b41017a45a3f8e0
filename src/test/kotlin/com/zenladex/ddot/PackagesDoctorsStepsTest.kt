/*
 * Robolectric tests that host the app's AppNavGraph in a plain ComponentActivity, opened at a
 * chosen route. They check the subscription packages list and that checkout leads to Contact us.
 * They also check how CgmEntitlementStore and PackagePresence treat an expired entitlement against
 * an exhausted one with active coverage, using rows inserted into BackendStub, and a doctor
 * booking through to confirmation. The steps sync must ask for permission first, then upload; the
 * upload is read back through HealthRepository. HealthConnectStepsManager.readSummary's day, week
 * and month sums are checked against steps added to HealthConnectStandIn. Each test clears the
 * entitlement store and reinstalls HealthConnectStandIn first, so entitlements and step records do
 * not carry over.
 */
package com.zenladex.ddot

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.backend.iso
import com.zenladex.ddot.stubs.backend.json
import com.zenladex.ddot.stubs.health.HealthConnectStandIn
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit.DAYS
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** CGM packages, doctors and steps from Health Connect (JOBS.md 34, 32, 26), on the app's own routes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp", shadows = [HealthConnectStandIn::class])
class PackagesDoctorsStepsTest {
    /**
     * A real activity is needed because the steps test reads the activity's requested permissions
     * and calls its result callback.
     */
    private val compose = createAndroidComposeRule(ComponentActivity::class.java, Dispatchers.Main)
    private val backend = BackendStub.shared
    /**
     * Assigned inside the composition by show, so it can only be used after setContent has run.
     */
    private lateinit var nav: NavHostController

    @get:Rule
    val rules = withComposeHost(compose)

    @Before
    fun fresh() {
        CgmEntitlementStore.clear()
        HealthConnectStandIn.install()
    }

    /** The app's navigation graph, as MainActivity hosts it, opened at [start]. */
    private fun show(start: String) = compose.setContent {
        nav = rememberNavController()
        // rememberCoroutineScope gives the graph a scope tied to this composition.
        NavHost(nav, start, builder = AppNavGraph(nav, DdotPrefs(app), rememberCoroutineScope(), AuthRepository.get(app)))
    }

    /**
     * Substring matching lets a label be part of a longer text, such as a price or count line.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        // Only clickable matches count and the first one is taken, so a label that also appears as
        // plain text does not block the tap.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun route(): String? {
        // Waits for idle so that navigation started by the last tap has settled before the route
        // is read.
        compose.waitForIdle()
        return nav.currentDestination?.route
    }

    @Test
    fun theStoresPackagesAreListedAndNoneIsOwned() {
        signIn("9180000001")
        show("SubscriptionPackages")
        // Each label is waited for in turn, failing after 15 seconds on the first one missing.
        listOf("Active", "Plus", "Elite", "Pro", "Most popular", "Best value").forEach(::waitFor)
        // The recommended plan is chosen; nothing can be bought here, so checkout leads to Contact us.
        tap("Get Plus for ₹9,498")
        tap(app.getString(R.string.packages_contact_purchase))
        assertEquals("ContactUs", route())
        // Navigating inside runOnIdle keeps the call on the UI thread after pending work has
        // finished.
        compose.runOnIdle { nav.navigate("MyPackages") }
        waitFor("You don't have a CGM package yet.")
        // Nothing was bought, so the store reports no active entitlement.
        assertFalse(CgmEntitlementStore.hasActivePackageEntitlement)
    }

    /**
     * Builds an entitlement row in the backend's JSON form: two devices in the pool, one assigned
     * and activated device per listed sensor, and coverage ending a given number of days from now,
     * negative for the past. With two sensors, remaining is 2 - 2 = 0.
     */
    private fun entitlement(id: String, profileId: String, status: String, coverage: String?, days: Long, sensors: List<String>) = json(
        "id" to id, "_profile" to profileId, "status" to status, "coverage_status" to coverage,
        "package" to json("code" to "MONTHLY", "title" to "CGM Plus", "device_count" to 2, "duration_days" to 28),
        "devices_total" to 2, "devices_assigned" to sensors.size, "devices_activated" to sensors.size,
        "devices_remaining" to 2 - sensors.size, "coverage_expires_at" to iso(Instant.now().plus(days, DAYS)),
        "_sensors" to sensors.map { json("id" to it, "serial_display" to it, "status" to "ACTIVE", "activated_at" to iso()) },
    )

    @Test
    fun anExpiredEntitlementCoversNothingWhileAnExhaustedPoolWithActiveCoverageDoes() {
        val profileId = signIn("9180000002")
        // Expired three days ago, with no coverage status and both devices used.
        backend.db.rows("entitlements") += entitlement("e-old", profileId, "EXPIRED", null, -3, listOf("SN-OLD-1", "SN-OLD-2"))
        show("MyPackages")
        // No active entitlement: the screen falls back to all of them, with their sensors.
        waitFor("Sensors: 2 · assigned 2 · activated 2 · remaining 0")
        waitFor("SN-OLD-2")
        assertFalse(CgmEntitlementStore.hasActivePackageEntitlement)
        assertTrue(PackagePresence.shouldShowNoPackageRibbon(app, profileId))

        // An exhausted pool with one sensor, so 1 device remains, and coverage still active for
        // another 20 days.
        backend.db.rows("entitlements") += entitlement("e-new", profileId, "EXHAUSTED", "ACTIVE", 20, listOf("SN-NEW-1"))
        // Refreshes the store straight from the backend without reopening the screen.
        runBlocking { CgmEntitlementStore.refresh(app) }
        // After the refresh only e-new is listed, so once anything is active the fallback to all
        // entitlements stops; active coverage counts even though the pool is exhausted.
        assertEquals(listOf("e-new"), CgmEntitlementStore.entitlements.value.map { it.id })
        assertTrue(CgmEntitlementStore.hasActivePackageEntitlement)
        assertFalse(PackagePresence.shouldShowNoPackageRibbon(app, profileId))
    }

    @Test
    fun aSlotIsConfirmedWithADoctor() {
        show("DoctorsList")
        tap("Dr. Ravi Talwen")
        // The summary joins the chosen day and time with a middle dot, as waited for below.
        tap("Fri, 22 Mar")
        tap("12:15 PM")
        tap("Book appointment")
        waitFor("Fri, 22 Mar · 12:15 PM")
        tap("Confirm")
        waitFor("Booking confirmed")
        tap("Done")
        assertEquals("DoctorsList", route())
    }

    @Test
    fun stepsAreSyncedAfterThePermissionAndReadBack() {
        signIn("9180000003")
        val now = ZonedDateTime.now()
        // 4321 steps from local midnight until now, so they all fall on today.
        HealthConnectStandIn.addSteps(now.toLocalDate().atStartOfDay(now.zone).toInstant(), now.toInstant(), 4321)
        // Starts at DoctorsList so the sync screen has a screen below it to return to.
        show("DoctorsList")
        compose.runOnIdle { nav.navigate("SyncSteps") }
        waitFor("Allow step access")

        // Without the permission a sync asks for it and uploads nothing.
        tap(app.getString(R.string.home_steps_sync))
        // The request goes through the activity, where Robolectric's shadow records it.
        compose.waitUntil(15_000) { shadowOf(compose.activity).lastRequestedPermission != null }
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Every permission the manager declares must be part of this one request.
        assertTrue(HealthConnectStepsManager.PERMISSIONS.all { it in request.requestedPermissions })
        val health = HealthRepository.get(app)
        // A lambda so the records can be fetched again after the sync; the window spans a day on
        // either side of now.
        val days = { runBlocking { health.getStepsRecords(Date.from(now.minusDays(1).toInstant()), Date.from(now.plusDays(1).toInstant())) } }
        assertTrue(days().isEmpty())

        // The user allows step access: the sync goes on, uploads today's steps and leaves the screen.
        HealthConnectStandIn.allow(app, HealthConnectStepsManager.PERMISSIONS)
        compose.runOnIdle {
            // Replays the permission result with a grant array of zeros, which is
            // PERMISSION_GRANTED, so every requested permission reads as allowed.
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        // Once the upload finishes the screen pops back, so DoctorsList's content shows again.
        waitFor("Dr. Ravi Talwen")
        assertEquals("DoctorsList", route())
        assertEquals(4321, days().toStepsDashboardState().todaySteps)
    }

    @Test
    fun periodSumsRunFromTheStartOfTheDayWeekAndMonthUntilNow() {
        val manager = HealthConnectStepsManager.get(app)
        // Wednesday noon; the week starts on the Sunday or the Monday before, by locale.
        val now = ZonedDateTime.of(2026, 3, 18, 12, 0, 0, 0, ZoneId.of("Asia/Kolkata"))
        // Adds a ten-minute record on the given day of that March at the given hour.
        fun add(day: Int, hour: Int, steps: Long) = now.withDayOfMonth(day).withHour(hour).toInstant().let {
            HealthConnectStandIn.addSteps(it, it.plusSeconds(600), steps)
        }
        add(18, 10, 100)
        add(18, 13, 50_000)
        add(16, 10, 20)
        add(2, 10, 3)
        HealthConnectStandIn.addSteps(now.minusMonths(1).toInstant(), now.minusMonths(1).toInstant().plusSeconds(600), 4_000)
        // Before the permission is allowed, readSummary throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { manager.readSummary(now) } }
        HealthConnectStandIn.allow(app, HealthConnectStepsManager.PERMISSIONS)
        // The day counts only 100, since 13:00 is after noon; the week adds 20 from Monday the
        // 16th, inside either possible week start, giving 120; the month adds 3 from the 2nd,
        // giving 123; the record a month back is excluded.
        assertEquals(StepsSyncSummary(100, 120, 123), runBlocking { manager.readSummary(now) })
    }
}
