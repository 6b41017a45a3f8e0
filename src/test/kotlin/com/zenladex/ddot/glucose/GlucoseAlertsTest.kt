/*
 * Tests glucose alerts end to end. Limits are saved through AlertSettingsScreen or
 * AlertSettingsStore, readings are fed to GlucoseAlertManager.onNewReading, and the posted
 * notifications are read through the NotificationManager shadow. A high alert posts as id 1001,
 * and the low reading in the second test posts as 1002. The tests open GlucoseAlarmActivity from
 * the alert's full-screen intent to use Turn Off and Snooze. They also read the high zone's snooze
 * expiry from the glucose_alert_state preferences. POST_NOTIFICATIONS is granted before each test.
 */
package com.zenladex.ddot.glucose

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.zenladex.ddot.AlertSettingsScreen
import com.zenladex.ddot.GlucoseAlarmActivity
import com.zenladex.ddot.GlucoseAlertManager
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.AlertSettingsStore
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.stubs.host.FullScreenIntentStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [FullScreenIntentStandIn::class])
class GlucoseAlertsTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /**
     * A getter, so every check reads the notification manager's shadow as it is at that moment.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun savedLimitsRaiseAnAlertThatTheAlarmTurnsOff() {
        signIn("9100000011")
        // The graph starts on start and moves to AlertSettings at once. Saving returns to start,
        // and that text tells the wait below that the save has finished.
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") { Text("start") }
                composable("AlertSettings") { AlertSettingsScreen(nav) }
            }
            LaunchedEffect(Unit) { nav.navigate("AlertSettings") }
        }
        compose.onNodeWithText("High limit (mg/dL)").performTextReplacement("200")
        compose.onAllNodes(isToggleable())[2].performClick() // the low alert off
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("start")).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { AlertSettingsRepository.get(app).getAlertSettings() }
        // The save stored the high limit of 200 and the low alert switched off.
        assertEquals(200 to false, saved.highThreshold to saved.lowEnabled)

        // Over the lock screen, where the user lets the app show full-screen alarms.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Sets the allowed flag on the FullScreenIntentStandIn shadow, so that the alert carries a
        // full-screen intent.
        Shadow.extract<FullScreenIntentStandIn>(app.getSystemService(NotificationManager::class.java)).allowed = true
        val alerts = GlucoseAlertManager.get(app)
        // 50 raises nothing because the low alert is off, and 201 is over 200, so exactly one
        // notification is posted.
        alerts.onNewReading(50, "2026-03-01T10:00:00.000Z", isHistory = false)
        alerts.onNewReading(201, "2026-03-01T10:05:00.000Z", isHistory = false)
        assertEquals(1, posted.size())
        val alert = posted.getNotification(1001)
        assertEquals("High glucose alert", alert.extras.getString(Notification.EXTRA_TITLE))

        // savedIntent is the Intent inside the full-screen PendingIntent, so the alarm opens as it
        // would from the notification.
        ActivityScenario.launch<GlucoseAlarmActivity>(shadowOf(alert.fullScreenIntent).savedIntent).use {
            compose.onNodeWithText("201 mg/dL").assertExists()
            compose.onNodeWithText("Turn Off").performClick()
        }
        // Turn Off removes notification 1001.
        assertNull(posted.getNotification(1001))
        // The reading turned off stays off when it comes again.
        alerts.onNewReading(201, "2026-03-01T10:05:00.000Z", isHistory = false)
        assertEquals(0, posted.size())

        // The alarm's Snooze closes it, and the zone raises none while snoozed.
        alerts.onNewReading(220, "2026-03-01T10:10:00.000Z", isHistory = false)
        // A new high reading at 10:10 raises the alarm again, which is then snoozed.
        ActivityScenario.launch<GlucoseAlarmActivity>(shadowOf(posted.getNotification(1001).fullScreenIntent).savedIntent).use {
            compose.onNodeWithText("Snooze").performClick()
            it.onActivity { alarm -> assertTrue(alarm.isFinishing) }
        }
        // 230 is still over the limit, but the high zone is snoozed.
        alerts.onNewReading(230, "2026-03-01T10:15:00.000Z", isHistory = false)
        assertEquals(0, posted.size())
    }

    @Test
    fun limitsAreStrictAndASnoozeHoldsItsZoneForItsMinutes() {
        // Saved straight to the store: high 180, low 70, and a repeat of 30 minutes for the high
        // zone.
        AlertSettingsStore.get(app).save(AlertSettingsDto(highThreshold = 180, lowThreshold = 70, highRepeatMinutes = 30))
        val alerts = GlucoseAlertManager.get(app)
        // The minute is written into the timestamp with two digits, so 3 gives 09:03.
        fun reading(value: Int, minute: Int, history: Boolean = false) =
            alerts.onNewReading(value, "2026-03-02T09:%02d:00.000Z".format(minute), history)
        // 180 and 70 equal the limits and raise nothing. 250 is marked as history and raises
        // nothing either.
        reading(180, 0)
        reading(70, 1)
        reading(250, 2, history = true)
        assertEquals(0, posted.size())

        // 181 is one over the high limit and posts notification 1001.
        reading(181, 3)
        // An unlocked phone gets the notification alone, without the full-screen alarm.
        assertNull(posted.getNotification(1001).fullScreenIntent)
        // Snooze, from the notification's action through the manifest's receiver.
        posted.getNotification(1001).actions[0].actionIntent.send()
        // Lets the receiver that the action's broadcast reached run on the main looper before the
        // check.
        ShadowLooper.idleMainLooper()
        assertNull(posted.getNotification(1001))
        // 190 is held by the high snooze. 69 is under 70 and posts 1002, since the snooze covers
        // only the high zone.
        reading(190, 4)
        reading(69, 5)
        assertNull(posted.getNotification(1001))
        assertNotNull(posted.getNotification(1002))

        // The high zone's repeat minutes set the snooze; once it has run out, the zone alerts again.
        val state = app.getSharedPreferences("glucose_alert_state", 0)
        // snooze_until_high holds the expiry in epoch milliseconds. Its distance from now should
        // be about 30 minutes, within 5 seconds.
        val snoozedFor = state.getLong("snooze_until_high", 0) - System.currentTimeMillis()
        assertEquals(30 * 60_000.0, snoozedFor.toDouble(), 5_000.0)
        // Setting the expiry one millisecond in the past lets the next high reading, 195, post
        // 1001 again.
        state.edit().putLong("snooze_until_high", System.currentTimeMillis() - 1).apply()
        reading(195, 6)
        assertNotNull(posted.getNotification(1001))
    }
}
