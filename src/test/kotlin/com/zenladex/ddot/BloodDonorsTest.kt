package com.zenladex.ddot

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchAvailability
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.mainThreadComposeRule
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier keeps the settings sheet's controls on screen without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1600dp")
class BloodDonorsTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sets the private static instance field to null by reflection, so BloodDonorRepository.get
     * builds a new repository for this test.
     */
    @Before
    fun forgetDonorRepository() =
        BloodDonorRepository::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    @Test
    fun aDonorRegisteredByOneUserIsFoundByAnotherWhoGetsTheirNumber() {
        signIn("9000017001")
        // key(user) throws away the first user's remembered screen state when the user changes, so
        // the screen starts afresh for the second sign-in.
        var user by mutableIntStateOf(0)
        compose.setContent { key(user) { BloodDonorsPageScreen(rememberNavController()) } }
        compose.onNodeWithText("Donor settings").performClick()
        waitFor("I have read and accept")
        compose.onNode(hasSetTextAction() and hasText("City")).performTextInput("Pune")
        compose.onNodeWithText("I have read and accept the consent.").performClick()
        compose.onNodeWithText("Become a donor").performClick()
        waitFor("Saved.")
        // Pausing from the settings sheet turns its availability switch off; going live again restores it.
        compose.onNodeWithText("Donor settings").performClick()
        compose.onNodeWithText("Pause availability").performClick()
        waitFor("Availability paused.")
        // This finds the switch beside the "Available for requests" label. onLast picks the
        // sheet's copy if there is more than one.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Available for requests"))).onLast().assertIsOff()
        compose.onNodeWithText("Go live").performClick()
        waitFor("You are now available.")

        signIn("9000017002")
        // Changing the key recomposes the screen for the newly signed-in searcher.
        user = 1
        waitFor("City or pincode")
        compose.onNodeWithText("City or pincode").performClick()
        waitFor("Choose a city")
        compose.onNode(hasSetTextAction()).performTextInput("Pune")
        // This picks the suggestion whose merged text holds both the city and "All of India".
        compose.onAllNodes(hasText("Pune") and hasText("All of India")).onFirst().performClick()
        waitFor("1 donor")
        compose.onNodeWithContentDescription("Call donor").performClick()
        // The dial intent is started asynchronously, so the test idles Compose until one is
        // queued.
        compose.waitUntil(15_000) { compose.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        val dial = shadowOf(app).nextStartedActivity
        // The dialled number is the one the first user signed in with, with the +91 country code
        // in front.
        assertEquals(Intent.ACTION_DIAL to "tel:+919000017001", dial.action to dial.data.toString())
    }

    /**
     * These holders play the screen's state. runSearch writes to them, and the asserts read them.
     */
    private val groups = mutableStateOf(setOf(DonorBloodGroup.A_POSITIVE))
    private val query = mutableStateOf("")
    private val coordinate = mutableStateOf<BloodDonorCoordinate?>(null)
    private val compatible = mutableStateOf(true)
    private val error = mutableStateOf<String?>(null)
    private val searched = mutableStateOf(false)
    private val results = mutableStateOf(emptyList<BloodDonorSearchResult>())
    private val mode = mutableStateOf<String?>(null)

    /**
     * The arguments the test never inspects get new holders on every call. includeLocation is true
     * by default once a coordinate is set.
     */
    private suspend fun search(forced: Boolean = false, includeLocation: Boolean = coordinate.value != null) = runSearch(
        app, groups, error, mutableStateOf(false), mutableStateOf(null), query, coordinate, searched, results,
        BloodDonorRepository.get(app), compatible, mutableStateOf(false), mode,
        forcedSearch = forced, includeLocation = includeLocation,
    )

    @Test
    fun searchesFindCompatibleGroupsOnlyWhenAskedAndNeedACityOrALocation() = runBlocking {
        // With nothing to search by, only a search the user asked for says so; none is sent.
        search()
        // With an empty query and no coordinate, a search the user did not ask for sets no error.
        assertNull(error.value)
        search(forced = true)
        assertEquals("Enter a city or pincode to search.", error.value)
        search(includeLocation = true)
        assertEquals("Allow location access to search near you.", error.value)
        // None of the three calls above marked a search as done.
        assertFalse(searched.value)

        // O- gives to A+; AB+ doesn't.
        listOf("9000017011" to DonorBloodGroup.O_NEGATIVE, "9000017012" to DonorBloodGroup.AB_POSITIVE).forEach { (phone, group) ->
            signIn(phone)
            BloodDonorRepository.get(app).upsertMe(group, "Nagpur", null, null, true, true, "1")
        }
        // The searcher is a third user, so neither donor is the person searching.
        signIn("9000017013")
        query.value = "Nagpur"
        search()
        // When searching for A+ with compatible on, O- shows up as a compatible match and AB+ is
        // left out.
        assertEquals(listOf("O_NEGATIVE" to true), results.value.map { it.bloodGroup to it.isCompatibleMatch })
        // A city search reports the city as its mode.
        assertEquals("Nagpur", mode.value)
        compatible.value = false
        search()
        // With compatible off, only A+ donors match exactly, and there are none.
        assertEquals(emptyList<String>(), results.value.map { it.bloodGroup })

        // Near the device: the position its location manager holds, once the user allows it.
        assertNull(BloodDonorLocationProvider.currentCoordinate(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 21.15
            longitude = 79.09
            time = 2_000
        })
        // The GPS fix has time 1000, which is older than the network fix at 2000. The expected
        // coordinate is the network one, so the newer fix wins.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { time = 1_000 })
        coordinate.value = BloodDonorLocationProvider.currentCoordinate(app)
        assertEquals(BloodDonorCoordinate(21.15, 79.09), coordinate.value)
        // Compatible is still off, so this searches for exactly AB+. Because the coordinate is
        // set, the search goes by location.
        groups.value = setOf(DonorBloodGroup.AB_POSITIVE)
        search()
        assertEquals("Within 25 km", mode.value)
        assertEquals(listOf("AB_POSITIVE"), results.value.map { it.bloodGroup })
    }

    @Test
    fun availableDonorsComeFirstThenTheNearestAndThoseWithoutADistanceLast() {
        // The helper uses the id for its first two fields.
        fun donor(id: String, available: Boolean, km: Double?) =
            BloodDonorSearchResult(id, id, "A_POSITIVE", distanceKm = km, availability = BloodDonorSearchAvailability(available))
        val donors = listOf(donor("a", false, 1.0), donor("b", true, null), donor("c", true, 9.0), donor("d", true, 2.0))
        // Available donors sort before unavailable ones. Within those, distance sorts in ascending
        // order with no distance last: d at 2 km, c at 9 km, b with no distance, then a, which is
        // unavailable despite being at 1 km.
        assertEquals(
            listOf("d", "c", "b", "a"),
            donors.sortedWith(compareBy(DonorUnavailableSortKey, DonorDistanceSortKey)).map { it.donorId },
        )
    }
}
