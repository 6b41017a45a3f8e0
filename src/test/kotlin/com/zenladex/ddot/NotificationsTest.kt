/*
 * Robolectric tests of the notifications flow. Share requests created through ShareRepository
 * become unread notifications that NotificationsScreen lists; tapping one navigates to
 * IncomingShares and marks only that one read, and Mark all read clears the rest. A second test
 * polls until FcmTokenManager's token appears in BackendStub's push-tokens table. It then feeds
 * data payloads to DDotFirebaseMessagingService and ShareLifecyclePushMessageHandler and checks
 * each posted notification's text and the route DeepLinkRouter reads from its content intent. All
 * tests share BackendStub.shared and one app-wide session, so each signIn call switches the
 * account that later repository calls act for.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.messaging.RemoteMessage
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.mainThreadComposeRule
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 29 and 30: the Notifications screen against the backend stand-in, and push messages. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class, qualifiers = "w411dp-h891dp",
    shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"],
)
class NotificationsTest {
    /**
     * Only the withComposeHost wrapper below is registered as a JUnit rule, so this rule runs
     * through it rather than on its own.
     */
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /**
     * runBlocking makes the suspend call usable both in plain asserts and inside waitUntil
     * polling; the count is always for whoever is signed in at the time.
     */
    private fun unread() = runBlocking { NotificationsRepository.get(app).unreadCount().account }

    @Test
    fun shareRequestsAreListedOpenTheirTargetAndAreMarkedRead() {
        // The recipient signs in first so that the senders' matchUser lookups below have an
        // account to find.
        val me = "9160000001"
        signIn(me)
        // Two other users each share a profile with me; each request makes me a notification.
        listOf("9160000002", "9160000003").forEach { sender ->
            signIn(sender)
            runBlocking {
                val shares = ShareRepository.get(app)
                // matchUser takes the number with its +91 prefix; the two !! make a missing match
                // or user id fail the test at once instead of sharing with nobody.
                shares.createFullProfileShare(shares.matchUser("+91$me")!!.userId!!, "FRIEND")
            }
        }
        // Switching back to the recipient matters because unread() reads the signed-in account:
        // two senders give 2.
        signIn(me)
        assertEquals(2, unread())

        lateinit var nav: NavHostController
        // A minimal graph with just the two routes this test visits, so tapping a notification can
        // only land on IncomingShares.
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "Notifications") {
                composable("Notifications") { NotificationsScreen(nav) }
                composable("IncomingShares") { IncomingSharesScreen(nav) }
            }
        }
        // Substring matching lets each row carry other text around the phrase; the wait ends only
        // once both requests are listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("wants to share a profile with you", true) == 2 }
        // Only the first row is tapped, so the count dropping from 2 to 1 below shows that a tap
        // marks just that notification read.
        compose.onAllNodes(hasText("wants to share", substring = true))[0].performClick()
        compose.waitUntilAtLeastOneExists(hasText(app.getString(R.string.profile_menu_incoming_shares)), 10_000)
        assertEquals("IncomingShares", nav.currentDestination?.route)
        assertEquals(1, unread())

        // popBackStack changes navigation state, so it runs on the UI thread; it returns to
        // Notifications, where one unread item should still show Mark all read.
        compose.runOnUiThread { nav.popBackStack() }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Mark all read", false) == 1 }
        compose.onNodeWithText("Mark all read").performClick()
        // Both conditions are polled together, because the button leaving the screen and the
        // backend count reaching 0 need not happen at the same moment.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Mark all read", false) == 0 && unread() == 0 }
    }

    @Test
    fun pushTokenIsSyncedAndAMessageShowsANotificationThatOpensItsRoute() {
        signIn("9160000011")
        FcmTokenManager.refreshAndSync(app)
        val db = BackendStub.shared.db
        // A hand-rolled deadline loop, since no compose content is set here; idling the main
        // looper lets the token listener run while the sleep leaves time for the IO work.
        val deadline = System.currentTimeMillis() + 10_000
        // The token's listener runs on the main looper, the registration on the IO threads.
        while (db.rows("push-tokens").none { it.get("token")?.asString == FirebaseMessagingStandIn.token } &&
            System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(db.rows("push-tokens").any { it.get("token")?.asString == FirebaseMessagingStandIn.token })

        // Granted before the message arrives, since posting notifications is a runtime permission
        // on newer Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Built through Robolectric so onCreate runs as for a started service; the message is then
        // delivered by calling the handler directly.
        val service = Robolectric.buildService(DDotFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("stand-in@fcm").setMessageId("m1")
                .setData(mapOf("title" to "Profile sharing", "message" to "Asha accepted your share", "route" to "outgoing_shares"))
                .build(),
        )
        // single() also asserts that exactly one notification was posted for this message.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Asha accepted your share", shadowOf(posted).contentText)
        // savedIntent is the Intent wrapped in the PendingIntent, so its target activity and data
        // can be checked as if the notification were tapped.
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(DeepLinkTarget.OutgoingShares, DeepLinkRouter.parseIntent(opened))
        // A share's lifecycle message is posted too, as the app is mostly in the background when it comes.
        ShareLifecyclePushMessageHandler(app).handleDataPayload(mapOf("message" to "Ravi shared his profile", "route" to "incoming_shares"))
        // The earlier notification is still posted, so single with a predicate picks out the
        // lifecycle one by its text.
        val share = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { shadowOf(it).contentText == "Ravi shared his profile" }
        assertEquals(DeepLinkTarget.IncomingShares, DeepLinkRouter.parseIntent(shadowOf(share.contentIntent).savedIntent))
    }

    @Test
    fun tokenValidationAndDeepLinkParsing() {
        // Ninety-nine letters are refused, as are 100 characters ending in '!'; 105 characters of
        // letters, ':', '-' and '_' are accepted even with spaces around them.
        assertFalse(FcmTokenValidation.isValidRegistrationToken(null))
        assertFalse(FcmTokenValidation.isValidRegistrationToken("a".repeat(99)))
        assertFalse(FcmTokenValidation.isValidRegistrationToken("a".repeat(99) + "!"))
        assertTrue(FcmTokenValidation.isValidRegistrationToken("  " + "a:b-c_d".repeat(15) + "  "))

        // Both display_name and displayName are given, and the expected target takes its name from
        // the camelCase one.
        assertEquals(
            DeepLinkTarget.SharedProfile("s1", "Asha"),
            DeepLinkRouter.parse(Uri.parse("ddot://shared-profile?share_id=s1&display_name=A&displayName=Asha")),
        )
        // A triple-slash URI with a capitalised path and a bare path both resolve, while an
        // unknown route gives null rather than a default target.
        assertEquals(DeepLinkTarget.Notifications, DeepLinkRouter.parse(Uri.parse("ddot:///Notifications")))
        assertEquals(DeepLinkTarget.IncomingShares, DeepLinkRouter.parse(Uri.parse("/incoming_shares")))
        assertNull(DeepLinkRouter.parse(Uri.parse("ddot://settings")))
        assertNull(DeepLinkRouter.parseRoute(null))
    }
}

/**
 * Returns the match count instead of asserting, so it can be polled inside waitUntil and simply
 * reads 0 when nothing matches yet.
 */
private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String, substring: Boolean) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size
