// Moves to src/test/kotlin/com/zenladex/ddot/ once the whole app compiles (issue 10a: the Add tab, JOBS.md 17).
package com.zenladex.ddot

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddTabTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aSignedInWomanSeesTheCycleEntryAndLogsAMoodFromItsSheetAndOpensDietEntry() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            val stub = BackendStub.shared
            NetworkModule.initialize(app)
            val auth = AuthRepository.get(app)
            auth.sendOtp("+91", "9000017017")
            auth.verifyOtp("+91", "9000017017", stub.otpFor("+91", "9000017017")!!)
            auth.upsertProfile(fullName = "Asha", dateOfBirth = "1990-01-01", gender = "F")
        }
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "Add") {
                composable("Add") { AddScreenHost(nav) }
                composable("EnterDiet") { EnterDietScreen(nav) }
            }
        }
        // The cycle entry is offered only once the profile reads as female.
        waitFor("Menstrual cycle")

        compose.onAllNodesWithText("Mood").onFirst().performScrollTo().performClick()
        waitFor("Log mood")
        listOf("Happy", "None", "Save").forEach { compose.onAllNodesWithText(it).onLast().performScrollTo().performClick() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Log mood").fetchSemanticsNodes().isEmpty() }
        val moods = runBlocking { HealthRepository.get(app).listMoodWellness() }
        assertEquals("happy", moods.single().data?.mood)

        compose.onAllNodesWithText("Diet").onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("EnterDiet", nav.currentDestination?.route)
    }
}
