/*
 * Checks that queued sensor readings reach the home-screen widget and the ongoing notification.
 * The test creates a Robolectric widget, queues two readings through D3SyncManager, and runs the
 * main looper. It then reads the value, arrow and text from the widget views and the posted
 * notification.
 */
package com.zenladex.ddot.glucose

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.zenladex.ddot.D3GlucoseWidgetProvider
import com.zenladex.ddot.D3QueuedReading
import com.zenladex.ddot.D3SyncManager
import com.zenladex.ddot.R
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlucoseWidgetAndLiveTest {
    /**
     * The app's singletons are cleared here because Robolectric gives each test a new Application.
     * Notification permission is granted so that the live notification can be posted.
     */
    @Before
    fun freshApp() {
        forgetAppSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun aQueuedReadingShowsOnTheWidgetAndInTheLiveNotification() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(D3GlucoseWidgetProvider::class.java, R.layout.widget_d3_glucose)
        // Builds a reading timestamped minutesAgo before now, at whole seconds.
        fun reading(seq: Int, value: Int, minutesAgo: Long) = D3QueuedReading(
            "dev-1", "s-1", seq, Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(minutesAgo * 60).toString(), value,
            "OK", "ACTIVE", null, isHistory = false, statusCode = null, crcValid = true,
        )
        runBlocking {
            // Two readings 5 minutes apart, 110 then 128: the newer one is the value shown, and
            // the 18 mg/dL rise leads to the arrow expected below.
            D3SyncManager.get(app).queueReading(reading(1, 110, 5))
            D3SyncManager.get(app).queueReading(reading(2, 128, 0))
        }
        // Runs the work posted to the main thread that updates the widget and the notification.
        ShadowLooper.idleMainLooper()

        val widget = widgets.getViewFor(widgetId)
        assertEquals("128 mg/dL", widget.findViewById<TextView>(R.id.widget_reading)!!.text.toString())
        assertEquals("^^", widget.findViewById<TextView>(R.id.widget_arrow)!!.text.toString())
        val live = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(91000)
        assertEquals("User · Glucose", live.extras.getString(Notification.EXTRA_TITLE))
        // The text after the last separator is dropped, so only the value, arrow, unit and
        // connection state are compared.
        assertEquals("128 ↑ mg/dL · Connected", live.extras.getString(Notification.EXTRA_TEXT)!!.substringBeforeLast(" · "))
    }
}
