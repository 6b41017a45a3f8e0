/*
 * The app's host here, in place of a phone: Robolectric runs the app as Android would (the
 * application, then the manifest's launcher activity), and this host shows each screen — its texts
 * on standard output and a PNG under target/screens — and takes the user's input as steps, one a
 * line, from the file named by -Dddot.steps or from standard input:
 *   tap TEXT            taps the first node showing TEXT (or described by it)
 *   type LABEL = VALUE  types VALUE into the text field labelled LABEL (LABEL empty: the first field)
 *   digits VALUE        types VALUE's characters one a field, from the first field on (a one-time code's boxes)
 *   open ROUTE          opens a route of the app's navigation graph, as a link to it would
 *   back | wait MS | screen
 *   broadcast ACTION [KEY=VALUE ...]   an intent that the system or another app would send
 *   sensor SERIAL FACTORY_CODE   a D3 sensor (stubs/sensor) comes in range, Bluetooth on and allowed;
 *                       it advertises while the app scans
 *   measure VALUE       the sensor records a glucose value, in tenths of mmol/L as it sends them
 * "{otp}" in a step is the one-time code that the backend stand-in made last.
 * The backend is the stand-in of stubs/backend, started in-process unless -Dddot.api.baseUrl
 * already points at one.
 */
package com.zenladex.ddot.stubs.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.MainActivity
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.health.HealthConnectStandIn
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import com.zenladex.ddot.stubs.sensor.D3SensorStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp", shadows = [HealthConnectStandIn::class, FirebaseMessagingStandIn::class],
    instrumentedPackages = ["com.google.firebase.messaging"]
)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private var shot = 0
    private var sensor: D3SensorStandIn? = null

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        HealthConnectStandIn.install()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            settle()
            show()
            val steps = System.getProperty("ddot.steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
            steps.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val step = line.replace("{otp}", backend?.lastOtp.orEmpty())
                println("> $step")
                runCatching { perform(step, scenario, app) }.onFailure { println("! ${it.message}") }
                settle()
                show()
            }
        }
    }

    private fun perform(step: String, scenario: ActivityScenario<Activity>, app: Application) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> compose.onAllNodes(hasText(rest) or hasContentDescription(rest)).onFirst().performClick()
            "type" -> {
                val label = rest.substringBefore('=').trim()
                val field = if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))
                compose.onAllNodes(field).onFirst().performTextReplacement(rest.substringAfter('=').trim())
            }
            "digits" -> rest.forEachIndexed { i, c -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement("$c") }
            "open" -> scenario.onActivity { (it as MainActivity).navControllerRef?.navigate(rest) }
            "back" -> scenario.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(rest.toLong())
            "screen" -> Unit
            "broadcast" -> app.sendBroadcast(Intent(rest.substringBefore(' ')).setPackage(app.packageName).apply {
                rest.split(' ').drop(1).filter { '=' in it }.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "sensor" -> rest.split(' ').let { (serial, code) ->
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                sensor = D3SensorStandIn("C0:FF:EE:00:00:01", serial, code.toInt()).apply { attach(app) }
            }
            "measure" -> sensor!!.measure(rest.toInt())
            else -> println("! unknown step: $step")
        }
    }

    /** Lets the app run: the main looper, animations and the backend's answers, for [ms]. */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            sensor?.advertise(ApplicationProvider.getApplicationContext())
            // The looper's clock, on which the app's timers run, keeps time with the host's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun show() {
        val root = compose.onAllNodes(isRoot()).fetchSemanticsNodes().firstOrNull() ?: return println("(nothing shown)")
        println("---- screen ${++shot}")
        printTexts(root)
        val png = File("target/screens/${"%03d".format(shot)}.png").apply { parentFile.mkdirs() }
        runCatching {
            val image = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(picture: ${png.path})")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        texts.filter { it.isNotBlank() }.forEach(::println)
        node.children.forEach(::printTexts)
    }

    companion object {
        var backend: BackendStub? = null

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            if (System.getProperty("ddot.api.baseUrl") == null) backend = BackendStub.shared
        }
    }
}

/** Runs the app under the host; exits with the run's outcome. */
fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
