/*
 * Uploads a picked file as a medical record and then opens it. The test signs in, writes a small
 * file to the cache, types a title, picks the Doctor category, passes the file through
 * DocumentPickerStandIn and taps Upload. The new row is found by its category prefix. Tapping the
 * title must then start a view intent whose URL serves the same text that was written. Each poll
 * of waitFor idles the main looper first.
 */
package com.zenladex.ddot

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.mainThreadComposeRule
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.picker.DocumentPickerStandIn
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Job 18: the Search tab uploads a picked document as a medical record, lists it and opens it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class MedicalRecordsTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /** Waits, running the main looper, where the screen's coroutines go on after the network's answer. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    @Test
    fun aPickedFileIsUploadedWithItsTitleAndCategoryListedAndOpened() {
        signIn("9160000031")
        // This text is compared at the end with what the viewed URL returns, so the same file is
        // read on both sides.
        val file = File(app.cacheDir, "hba1c-march.pdf").apply { writeText("%PDF-1.4 HbA1c 6.1%") }
        lateinit var activity: ComponentActivity
        compose.setContent {
            // Captured during composition so the picker call below has the hosting activity to
            // deliver its result to.
            activity = LocalContext.current as ComponentActivity
            UploadMedicalRecordsScreen(rememberNavController())
        }
        compose.onNode(hasSetTextAction()).performTextInput("HbA1c March")
        compose.onNodeWithText("Doctor").performClick()
        compose.onNodeWithText("Choose a file").performClick()
        // Delivers the file as the picker's result, after which its name must appear on screen.
        DocumentPickerStandIn.pick(activity, file)
        compose.onNodeWithText("hba1c-march.pdf").assertExists()
        compose.onNodeWithText("Upload").performClick()
        // The row begins with the category and a bullet; substring matching finds it whatever
        // follows.
        waitFor { compose.onAllNodes(hasText("Doctor • ", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Cleared so that the next recorded start is the one this tap causes.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("HbA1c March").performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Reading the view intent's URL must give back exactly the text written to the file.
        assertEquals(file.readText(), URL(view.dataString).readText())
    }
}
