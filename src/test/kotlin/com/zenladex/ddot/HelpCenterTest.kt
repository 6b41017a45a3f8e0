/*
 * Checks two share paths. The help center's debug export and Contact us's diagnostic logs each end
 * in a chooser intent that wraps a send intent with a content URI, and sharedFile reads that file
 * back through the app's content resolver. A log line holding a password and a bearer token is
 * written before the screens compose, so the shared logs can be checked for redaction. A second
 * test calls the sanitiser directly on a message and on a metadata map.
 */
package com.zenladex.ddot

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.mainThreadComposeRule
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.logging.D3DiagnosticLogger
import com.zenladex.ddot.logging.D3LogSanitizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 31: the help center's debug export and Contact us's diagnostic logs, shared through the FileProvider. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpCenterTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /** The text of the file that the last share sheet offers. */
    private fun sharedFile(): String {
        // Returns a recorded activity start and removes it, so each share is read exactly once, in
        // order.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The !! fails the test when the chooser wraps no send intent or the send intent has no
        // stream.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // A content scheme means the file is served through a provider rather than as a file path.
        assertEquals("content", uri.scheme)
        // Reads the whole shared file as UTF-8 text.
        return app.contentResolver.openInputStream(uri)!!.reader().readText()
    }

    @Test
    fun helpCenterExportsTheReportAndContactUsSharesTheSanitisedLogs() {
        // signIn returns the profile id that the export is expected to name.
        val profileId = signIn("9160000021")
        // Written before the screens compose and holds a password and a bearer token, for the
        // redaction checks at the end.
        D3DiagnosticLogger.get(app).info("ble", "connect password: hunter2 with Bearer abc.def")
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "HelpCenter") {
                composable("HelpCenter") { HelpCenterScreen(nav) }
                composable("ContactUs") { ContactUsScreen(nav) }
            }
        }
        compose.onNodeWithText("Share diagnostic logs").performClick()
        // The chooser is read only after this message appears.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Diagnostic logs are ready to share.")).fetchSemanticsNodes().isNotEmpty() }
        val report = sharedFile()
        // The report is passed as the assertion message, so a failure prints the whole file.
        assertTrue(report, report.startsWith("D Dot Debug Export") && "Profile Id: $profileId" in report)

        // Navigates within the same NavHost to Contact us, which has its own Share diagnostic logs
        // button.
        compose.onNodeWithText("Contact us").performClick()
        compose.onNodeWithText("Share diagnostic logs").performClick()
        val logs = sharedFile()
        // In the expected form, the colon after password becomes =, and both the password value
        // and the token become ****.
        assertTrue(logs, "connect password=**** with Bearer ****" in logs)
        assertFalse(logs, "hunter2" in logs || "abc.def" in logs)
    }

    @Test
    fun sanitiserRedactsSecretsAndKeepsShortIds() {
        val jwt = "eyJhbGc.eyJzdWI.sig"
        // "ab" repeated 24 times gives a run of 48 hex characters.
        val hex = "ab".repeat(24)
        // In the expected result, "PWD: abc" becomes PWD=****, the dotted three-part token and the
        // long hex run are replaced by their markers, and the six-character id 0a1b2c is kept.
        assertEquals(
            "PWD=**** [JWT_REDACTED] [hex_redacted] id 0a1b2c",
            D3LogSanitizer.sanitizeMessage("PWD: abc $jwt $hex id 0a1b2c"),
        )
        // In the map, the author and apiKey values are masked because of their keys, while note
        // keeps its text and only its pwd= value is masked.
        assertEquals(
            mapOf("author" to "****", "apiKey" to "****", "note" to "pwd=****"),
            D3LogSanitizer.sanitizeMetaMap(mapOf("author" to "x", "apiKey" to "y", "note" to "pwd=z")),
        )
    }
}
