/*
 * Launches MainActivity under Robolectric, with Firebase messaging shadowed, and checks which
 * screen comes up. With no saved session it expects the language title. After signInReturningUser
 * it expects the Home footer, and with a route extra it expects that route's screen. Each test
 * starts with forgetAppSingletons, and the backend stub is created once for the whole class.
 */
package com.zenladex.ddot

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signInReturningUser
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import kotlinx.coroutines.Dispatchers
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: DDotApplication, then MainActivity routes to the first screen and opens deep links. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"])
class MainActivityTest {
    /**
     * An empty compose rule hosts no content of its own. It finds the compose content of the
     * activity that ActivityScenario launches and uses Dispatchers.Main as its effect context.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun fresh() = forgetAppSingletons()

    /**
     * A null deepLink still puts the extra, with a null value, so a plain launch differs from a
     * deep-link launch only in that value.
     */
    private fun launch(deepLink: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).putExtra(DeepLinkRouter.EXTRA_ROUTE, deepLink)
    )

    /**
     * Waits up to ten seconds for at least one node with exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    @Test
    fun freshInstallStartsOnLanguageSelection() {
        launch().use { waitFor(app.getString(R.string.language_title)) }
    }

    @Test
    fun signedInUserStartsOnHomeAndADeepLinkOpensItsScreen() {
        signInReturningUser("9000000019")
        launch().use { waitFor(app.getString(R.string.footer_home)) }
        // A second launch in the same test, after use has closed the first scenario. The
        // incoming_shares route must open its own screen.
        launch("incoming_shares").use { waitFor(app.getString(R.string.profile_menu_incoming_shares)) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reading the shared instance is enough to create it before any test in the class
            // runs.
            BackendStub.shared
        }
    }
}
