/*
 * Robolectric tests of profile sharing between several accounts on BackendStub.shared. The local
 * signIn runs the OTP flow through AuthRepository and logs out any current session first. This
 * lets one test switch between the sharer and the recipient while the same composition stays on
 * screen, and screens navigated to next load for the new session. The main test shares from a
 * phone contact, accepts the share on the other account and opens the shared readings. It then
 * checks that a still-pending share stays off Home and revokes the share. The second test checks
 * isShareConflict and isShareUnavailable on a duplicate share and on a revoke of an unknown id.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.glucose.withComposeHost
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.contacts.PhoneContactsStandIn
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareProfileTest {
    private val compose = createComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val backend = BackendStub.shared

    @get:Rule
    val rules = withComposeHost(compose)

    /** Signs in through the app's own OTP flow (the one signed in before is logged out) and names the profile. */
    private fun signIn(phone: String, name: String) = runBlocking {
        // What the app's start does before any call: the API's session, and Firebase for the push token.
        NetworkModule.initialize(app)
        // Initialised only once per process, since initialising the default FirebaseApp a second
        // time throws.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("ddot").setApiKey("key").build())
        }
        val auth = AuthRepository.get(app)
        // Logging out first means verifyOtp starts a new session for this phone instead of keeping
        // the old one.
        if (auth.isAuthenticated()) auth.logout()
        auth.sendOtp("+91", phone)
        auth.verifyOtp("+91", phone, backend.otpFor("+91", phone)!!)
        // Sets the name the other account sees in share lists and on the shared profile.
        auth.upsertProfile(name, null, null)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aShareAcceptedByTheContactLetsThemSeeTheSharersReadings() {
        // The recipient signs up first so the sharer's share can find that account; the sharer is
        // signed in last.
        signIn("9100000002", "Bala")
        signIn("9100000001", "Asha Rao")
        // A reading of 142 that the recipient must later see as 142 mg/dL.
        runBlocking { GlucoseRepository.get(app).createManualReading(142, Date(), ReadingTimeUi.Random) }
        // The contact's number is written with spaces and a dash, so the screen must normalise it
        // to match the account.
        PhoneContactsStandIn.install().add("Bala", "+91 91000-00002")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "ContactsPage") {
                composable("ContactsPage") { ContactsPageScreen(nav) }
                composable("IncomingShares") { IncomingSharesScreen(nav) }
                composable("SharedWith") { SharedWithScreen(nav) }
                composable("Home") { HomeScreen(nav) }
                // shareId and displayName are read from the arguments of the route pattern.
                composable(SharedProfileRoutes.routePattern) {
                    SharedProfileHomeScreen(it.arguments?.getString("shareId"), it.arguments?.getString("displayName"), nav)
                }
            }
        }
        // Asha picks Bala from her phone's contacts and shares her profile with what it grants by default.
        waitForText("Bala")
        compose.onNodeWithText("Share").performClick()
        // The first tap opens the share options and the second sends the share with default
        // grants.
        compose.onNodeWithText("Share Profile").performClick()
        waitForText("Shared")

        // Bala accepts it and opens Asha's profile.
        signIn("9100000002", "Bala")
        compose.runOnUiThread { nav.navigate("IncomingShares") }
        waitForText("Accept")
        compose.onNodeWithText("Accept").performClick()
        waitForText("Shared with you")
        compose.onNodeWithText("Asha Rao").performClick()
        waitForText("142 mg/dL")

        // Chitra's share with Bala, still pending, stays off Bala's Home, which lists Asha's.
        signIn("9100000005", "Chitra Devi")
        val shares = ShareRepository.get(app)
        // normalizePhone puts the spaced number into the form matchUser looks up.
        runBlocking { shares.createFullProfileShare(shares.matchUser(normalizePhone("+91 91000 00002"))!!.userId!!, "Friend") }
        signIn("9100000002", "Bala")
        compose.runOnUiThread { nav.navigate("Home") }
        compose.waitForIdle()
        waitForText("Asha Rao")
        // Checked only after the accepted sharer's name has shown, so Home has loaded before the
        // absence is asserted.
        compose.onNodeWithText("Chitra Devi").assertDoesNotExist()

        // Asha revokes it from the people she shares with, after confirming.
        signIn("9100000001", "Asha Rao")
        compose.runOnUiThread { nav.navigate("SharedWith") }
        waitForText("Revoke")
        compose.onNodeWithText("Revoke").performClick()
        // The last Revoke in the tree is the confirmation dialog's button, not the list row's.
        compose.onAllNodesWithText("Revoke").onLast().performClick()
        waitForText("You haven't shared your profile yet.")
    }

    @Test
    fun aSecondShareWithTheSameUserIsRefusedAsAConflict() {
        signIn("9100000004", "Dev")
        val recipient = runBlocking { ShareRepository.get(app).matchUser(normalizePhone("+91 91000 00004"))!!.userId!! }
        signIn("9100000003", "Chitra")
        val shares = ShareRepository.get(app)
        runBlocking { shares.createFullProfileShare(recipient, "Brother") }
        // The identical second share must fail; exceptionOrNull()!! fails the test if it
        // succeeded.
        val refused = runCatching { runBlocking { shares.createFullProfileShare(recipient, "Brother") } }.exceptionOrNull()!!
        assertTrue(refused.isShareConflict())
        assertFalse(refused.isShareUnavailable())
        // Revoking an id that does not exist is classed as unavailable.
        val gone = runCatching { runBlocking { shares.revokeShare("no-such-share") } }.exceptionOrNull()!!
        assertTrue(gone.isShareUnavailable())
    }
}
