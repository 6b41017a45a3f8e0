/*
 * The app's host here, in place of a phone: Robolectric runs the app as Android would (the
 * application, then the manifest's launcher activity), and this host shows each screen — the texts
 * of each of its windows on standard output (dialogs, sheets and menus marked, the topmost last) and
 * a PNG of them under target/screens — with the notifications posted or changed since the last step,
 * the widget's texts once placed and the permission the app asks for. An activity of the app's own
 * that it starts is shown until it finishes or back. The host takes the user's input as steps, one a
 * line, from the file named by -Dddot.steps or from standard input:
 *   tap TEXT            taps the first node showing TEXT (or described by it), in the topmost window
 *                       that has one, scrolled into view first as the user's swipe would; a label that
 *                       can't be clicked taps the switch or box beside it
 *   type LABEL = VALUE  types VALUE into the text field labelled LABEL (LABEL empty: the first field)
 *   digits VALUE        types VALUE's characters one a field, from the first field on (a one-time code's boxes)
 *   open ROUTE          opens a route of the app's navigation graph, as a link to it would
 *   back | wait MS | screen     (back goes to the topmost window: a dialog, sheet or menu first)
 *   allow | deny        answers the app's pending permission request, or the full-screen alert settings
 *                       page that it opened, as the user's Allow or Deny
 *   lock | unlock       locks or unlocks the screen; a notification posted with a full-screen intent while
 *                       the screen is locked starts that intent, where the app may use one
 *   notification TEXT   taps the notification showing TEXT, or its action labelled TEXT
 *   widget              places the D3 glucose widget on the home screen, as a launcher would
 *   qr PAYLOAD          the camera (stubs/camera) sees a QR code holding PAYLOAD
 *   contact NAME PHONE  the user adds a contact to the phone's contacts (stubs/contacts)
 *   pick FILE           the document picker (stubs/picker) answers the app's last pick (a document or
 *                       content, as a photo) with FILE
 *   steps COUNT [DAYS-AGO]   a record of COUNT steps in Health Connect (stubs/health), now or DAYS-AGO days back
 *   push KEY=VALUE ...  a push message with that data reaches the app's messaging service, as Firebase
 *                       delivers it (a value runs to the next KEY=)
 *   broadcast ACTION [KEY=VALUE ...]   an intent that the system or another app would send
 *   sensor SERIAL FACTORY_CODE   a D3 sensor (stubs/sensor) comes in range, Bluetooth on and allowed;
 *                       it advertises while the app scans
 *   measure VALUE       the sensor records a glucose value, in tenths of mmol/L as it sends them
 * "{otp}" in a step is the one-time code that the backend stand-in made last.
 * The backend is the stand-in of stubs/backend, started in-process (its port and base URL printed,
 * for a second user's calls) unless -Dddot.api.baseUrl already points at one.
 */
package com.zenladex.ddot.stubs.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.withTranslation
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.zenladex.ddot.D3GlucoseWidgetProvider
import com.zenladex.ddot.DDotFirebaseMessagingService
import com.zenladex.ddot.MainActivity
import com.zenladex.ddot.R
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.camera.QrCameraStandIn
import com.zenladex.ddot.stubs.camera.ShadowBarcodeScanning
import com.zenladex.ddot.stubs.camera.ShadowCameraProviderCompanion
import com.zenladex.ddot.stubs.camera.ShadowImageAnalysis
import com.zenladex.ddot.stubs.camera.ShadowInputImage
import com.zenladex.ddot.stubs.camera.ShadowProcessCameraProvider
import com.zenladex.ddot.stubs.contacts.PhoneContactsStandIn
import com.zenladex.ddot.stubs.health.HealthConnectStandIn
import com.zenladex.ddot.stubs.picker.DocumentPickerStandIn
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import com.zenladex.ddot.stubs.sensor.D3SensorStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import kotlin.system.exitProcess

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [
        HealthConnectStandIn::class, FirebaseMessagingStandIn::class, SystemLocaleStandIn::class, FullScreenIntentStandIn::class, ShadowCameraProviderCompanion::class,
        ShadowProcessCameraProvider::class, ShadowImageAnalysis::class, ShadowBarcodeScanning::class, ShadowInputImage::class,
    ],
    instrumentedPackages = ["com.google.firebase.messaging", QrCameraStandIn.CAMERA_PACKAGES, QrCameraStandIn.DETECTOR_PACKAGES]
)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private var shot = 0
    private var sensor: D3SensorStandIn? = null
    /** The app's activities on the screen, the launcher's first, the shown one last. */
    private val activities = mutableListOf<ActivityController<Activity>>()
    private val posted = mutableMapOf<String, Notification>()
    /** The notifications that the phone has seen posted, for their full-screen intents. */
    private val alerted = mutableMapOf<String, Notification>()
    /** The app's pending request to the system's permission dialog, or its full-screen alert settings page. */
    private var asking: Intent? = null
    private var widget: Int? = null
    private lateinit var contacts: PhoneContactsStandIn
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val keyguard get() = app.getSystemService(KeyguardManager::class.java)!!

    @Test
    fun run() {
        HealthConnectStandIn.install()
        contacts = PhoneContactsStandIn.install()
        // The phone grants the manifest's install-time permissions; the others wait for the user.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launch)
        settle()
        show()
        val steps = System.getProperty("ddot.steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        steps.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val step = line.replace("{otp}", backend?.lastOtp.orEmpty())
            println("> $step")
            runCatching { perform(step) }.onFailure { println("! ${it.message}") }
            settle()
            show()
        }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> find(hasText(rest) or hasContentDescription(rest)).let { label ->
                // A label that can't be clicked: the switch or box beside it, where the user's finger goes.
                val at = label.fetchSemanticsNode()
                val toggles = compose.onAllNodes(isToggleable())
                val beside = toggles.fetchSemanticsNodes(atLeastOneRootRequired = false).indexOfFirst {
                    it.root === at.root && it.boundsInRoot.left >= at.boundsInRoot.right && it.boundsInRoot.top < at.boundsInRoot.bottom && at.boundsInRoot.top < it.boundsInRoot.bottom
                }
                if (SemanticsActions.OnClick !in at.config && beside >= 0) toggles[beside].performClick() else label.performClick()
            }
            "type" -> {
                val label = rest.substringBefore('=').trim()
                val field = if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and (hasText(label, substring = true) or hasContentDescription(label))
                find(field).performTextReplacement(rest.substringAfter('=').trim())
            }
            "digits" -> rest.forEachIndexed { i, c -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement("$c") }
            "open" -> (activities.first().get() as MainActivity).navControllerRef?.navigate(rest)
            "back" -> (roots().lastOrNull()?.let(::window) ?: shown().window.decorView).let { window ->
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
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
            "lock", "unlock" -> shadowOf(keyguard).setKeyguardLocked(verb == "lock")
            "allow", "deny" -> {
                val request = asking ?: error("no permission request is pending")
                if (request.action == Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT) {
                    Shadow.extract<FullScreenIntentStandIn>(notifications).allowed = verb == "allow"
                    return run { asking = null }
                }
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (verb == "allow") shadowOf(app).grantPermissions(*names).also { HealthConnectStandIn.allow(app, names.toSet()) }
                else shadowOf(app).denyPermissions(*names)
                val results = IntArray(names.size) { if (verb == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                asking = null
                // The system's permission dialog answers the activity's request with the names and results.
                shadowOf(shown()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            }
            "notification" -> {
                val shown = notifications.activeNotifications
                val action = shown.flatMap { it.notification.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == rest }
                if (action != null) action.actionIntent.send() else {
                    val tapped = shown.firstOrNull { n -> texts(n.notification).any { rest in it } } ?: error("no notification shows $rest")
                    tapped.notification.contentIntent.send()
                    if (tapped.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(tapped.tag, tapped.id)
                }
            }
            "widget" -> widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(D3GlucoseWidgetProvider::class.java, R.layout.widget_d3_glucose)
            "qr" -> QrCameraStandIn.show(rest)
            "contact" -> rest.indexOfFirst { it == '+' || it.isDigit() }.let { at -> contacts.add(rest.take(at).trim(), rest.drop(at)) }
            "pick" -> DocumentPickerStandIn.pick(shown(), File(rest))
            "steps" -> rest.split(' ').let { args ->
                val end = Instant.now().minus(Duration.ofDays(args.getOrNull(1)?.toLong() ?: 0))
                HealthConnectStandIn.addSteps(end.minusSeconds(60), end, args[0].toLong())
            }
            "push" -> Robolectric.buildService(DDotFirebaseMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("stand-in@fcm").setMessageId("host-${System.nanoTime()}")
                    .setData(Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(rest).associate { it.groupValues[1] to it.groupValues[2] }).build(),
            )
            else -> println("! unknown step: $step")
        }
    }

    /** Lets the app run: the main looper, animations and the backend's answers, for [ms]. */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            sensor?.advertise(app)
            // The looper's clock, on which the app's timers run, keeps time with the host's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            Thread.sleep(50)
        }
    }

    /** Does what the system does with the activities that the app starts (its own are shown) and finishes. */
    private fun follow() {
        if (activities.size > 1 && shown().isFinishing) close()
        // On a locked screen the phone starts a newly posted notification's full-screen intent, where the app may use one.
        notifications.activeNotifications.filter { alerted.put(it.key, it.notification) !== it.notification }.forEach {
            if (keyguard.isKeyguardLocked && notifications.canUseFullScreenIntent()) it.notification.fullScreenIntent?.send()
        }
        val intent = shadowOf(app).nextStartedActivity ?: return
        // The system's permission dialog and the full-screen alert settings page: the allow and deny steps answer them.
        if (intent.action in setOf(PackageManager.ACTION_REQUEST_PERMISSIONS, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)) return run { asking = intent }
        when (val name = intent.component?.takeIf { it.packageName == app.packageName }?.className) {
            null -> println("(the app opens ${intent.action} ${intent.dataString.orEmpty()}: no app here takes it)")
            // MainActivity is singleTop and the app's intents to it clear what is above it: it gets the intent.
            MainActivity::class.java.name -> {
                while (activities.size > 1) close()
                activities.first().newIntent(intent)
            }
            else -> start(intent)
        }
    }

    /** Starts an activity of the app over the shown one, which stops. */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Ends the shown activity; the one below it comes back. */
    private fun close() {
        activities.removeAt(activities.lastIndex).pause().stop().destroy()
        activities.last().restart().resume()
    }

    private fun shown() = activities.last().get()

    /** The semantics root of each window shown: the activity's, then its dialogs, sheets and menus, the topmost last. */
    private fun roots() = shown().window.decorView.let { decor ->
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).sortedBy { window(it) !== decor }
    }

    private fun window(root: SemanticsNode) = (root.root as ViewRootForTest).view.rootView

    /** The node's middle, also when it lies outside the screen (where its bounds are cut to nothing). */
    private fun SemanticsNode.middle() = positionInRoot + Offset(size.width / 2f, size.height / 2f)

    /** The first node matching [matcher] in the topmost window that has one, brought into view as the user's swipe would. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        fun index(): Int? {
            val order = roots().map { it.root }
            val nodes = compose.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false)
            return nodes.indices.maxByOrNull { order.indexOf(nodes[it].root) }
        }
        // A lazy list composes its rows only near the screen: each list is scrolled through to find it.
        val i = index() ?: compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
            lists.fetchSemanticsNodes(atLeastOneRootRequired = false).indices.firstOrNull { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
        }?.let { index() } ?: error("nothing shows it")
        return compose.onAllNodes(matcher)[i].apply {
            // Each scrolling ancestor (a list, a column, a sideways row) brings it to its middle, clear of the floating button.
            val node = fetchSemanticsNode()
            generateSequence(node.parent) { it.parent }.forEach { box ->
                val scroll = box.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return@forEach
                val by = node.middle() - box.middle()
                scroll(by.x, by.y)
            }
            compose.waitForIdle()
        }
    }

    private fun show() {
        val decor = shown().window.decorView
        val roots = roots()
        println("---- screen ${++shot}" + (if (activities.size > 1) " (${shown().javaClass.simpleName})" else "") + if (keyguard.isKeyguardLocked) " (locked)" else "")
        if (roots.isEmpty()) println("(nothing shown)")
        roots.forEach { root ->
            val window = window(root)
            val dialog = compose.onAllNodes(isDialog(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).any { it.root === root.root }
            if (window !== decor) println("---- " + if (dialog) "dialog" else if ("Sheet" in window.javaClass.name) "sheet" else "menu")
            printTexts(root)
        }
        val png = File("target/screens/${"%03d".format(shot)}.png").apply { parentFile.mkdirs() }
        runCatching {
            // Each window drawn over the activity's where the window manager places it, a dialog's dimming below it.
            val image = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            (listOf(decor) + roots.map(::window)).distinct().forEach { window ->
                val params = window.layoutParams as WindowManager.LayoutParams
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                val at = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, decor.width, decor.height), params.x, params.y, it) }
                canvas.withTranslation(at.left.toFloat(), at.top.toFloat()) { window.draw(this) }
            }
            png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(picture: ${png.path})")
        }.onFailure { println("! no picture: $it") }
        notifications.activeNotifications.filter { posted.put(it.key, it.notification) !== it.notification }.forEach {
            println("(notification) " + texts(it.notification).joinToString(" | ") + it.notification.actions.orEmpty().joinToString("") { a -> " [${a.title}]" })
        }
        widget?.let { println("(widget) " + texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(it)).joinToString(" | ")) }
        asking?.let { request ->
            val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString { it.substringAfterLast('.') }
            println("(the app asks for ${asked ?: "full-screen alerts, on their settings page"}: allow or deny)")
        }
    }

    private fun texts(notification: Notification) =
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).mapNotNull { notification.extras.getCharSequence(it)?.toString() }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull((view as? TextView)?.text?.toString()?.takeIf(String::isNotBlank))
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
            if (System.getProperty("ddot.api.baseUrl") == null) {
                backend = BackendStub.shared.also { println("[backend stand-in] listening on port ${it.port}, base URL ${it.baseUrl}") }
            }
        }
    }
}

/** Runs the app under the host; exits with the run's outcome. */
fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
