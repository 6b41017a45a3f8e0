/*
 * Renders the home-screen glucose widget from recent live sensor readings. requestUpdate sends a
 * refresh broadcast addressed to D3GlucoseWidgetProvider. updateAll finds the placed widget ids
 * and builds a single WidgetState from D3SyncManager readings, the SensorStatusStore serial number
 * and cached alert thresholds. It then pushes a RemoteViews built from that state to each id. The
 * state holds the title, reading, trend arrow, update time, a text sparkline and an accent color
 * chosen from the thresholds. Tapping the widget root opens MainActivity.
 */
package com.zenladex.ddot

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.zenladex.ddot.api.AlertSettingsRepository
import kotlin.math.roundToInt

object D3GlucoseWidgetRenderer {

    const val ACTION_REFRESH = "com.zenladex.ddot.action.D3_WIDGET_REFRESH"
    /**
     * Fallback thresholds, used when the cached value is zero or negative.
     */
    private const val DEFAULT_LOW = 70
    private const val DEFAULT_HIGH = 180

    fun requestUpdate(context: Context) {
        val intent = Intent(context, D3GlucoseWidgetProvider::class.java).apply {
            action = ACTION_REFRESH
        }
        context.sendBroadcast(intent)
    }

    fun updateAll(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, D3GlucoseWidgetProvider::class.java),
        )
        // Returning here skips reading the sync, status and settings stores when no widget is
        // placed.
        if (widgetIds.isEmpty()) return
        // The state is computed once and shared, but each widget id gets its own freshly built
        // RemoteViews.
        val state = buildWidgetState(context)
        widgetIds.forEach { widgetId ->
            val views = buildRemoteViews(context, state)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    private fun buildRemoteViews(context: Context, state: WidgetState): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_d3_glucose).apply {
            setTextViewText(R.id.widget_title, state.title)
            setTextViewText(R.id.widget_reading, state.reading)
            setTextViewText(R.id.widget_arrow, state.arrow)
            setTextViewText(R.id.widget_updated, state.updatedText)
            setTextViewText(R.id.widget_graph, state.graphText)
            setTextColor(R.id.widget_reading, state.accentColor)
            setTextColor(R.id.widget_arrow, state.accentColor)
            setTextColor(R.id.widget_graph, state.accentColor)

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, every widget reuses the same
            // PendingIntent.
            val pending = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            setOnClickPendingIntent(R.id.widget_root, pending)
        }
    }

    private fun buildWidgetState(context: Context): WidgetState {
        val syncManager = D3SyncManager.get(context)
        val statusStore = SensorStatusStore.get(context)
        val settings = AlertSettingsRepository.get(context).cachedAlertSettings()
        val low = settings.lowThreshold.takeIf { it > 0 } ?: DEFAULT_LOW
        val high = settings.highThreshold.takeIf { it > 0 } ?: DEFAULT_HIGH
        // Takes up to 30 recent readings, drops history entries and sorts oldest first. A reading
        // whose timestamp parses to null sorts last, so it can become the latest.
        val liveReadings = syncManager.recentReadingsSnapshot(30)
            .filter { !it.isHistory }
            .sortedBy { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: Long.MAX_VALUE }
        val latest = liveReadings.lastOrNull()
        val title = statusStore.serialNumber?.takeIf { it.isNotBlank() } ?: "D3 Sensor"
        // With no live reading, placeholder text and a neutral color are shown instead of
        // computing a trend.
        if (latest == null) {
            return WidgetState(
                title = title,
                reading = "-- mg/dL",
                arrow = "--",
                updatedText = "Connected, waiting for data",
                graphText = "No trend yet",
                accentColor = Color.parseColor("#5B6678"),
            )
        }

        // The second-to-last live reading, or null when only one exists, in which case the arrow
        // is flat.
        val previous = liveReadings.dropLast(1).lastOrNull()
        val arrow = trendArrow(previous?.glucoseMgdl, latest.glucoseMgdl)
        // Only the last 18 values feed the sparkline, which keeps it at one character per reading.
        val graphText = sparkline(
            liveReadings.takeLast(18).map { it.glucoseMgdl },
        )
        val updatedText = "Updated ${AppDateTime.formatApiUtc(latest.recordedAt, "h:mm a", latest.recordedAt)}"
        return WidgetState(
            title = title,
            reading = "${latest.glucoseMgdl} mg/dL",
            arrow = arrow,
            updatedText = updatedText,
            graphText = graphText,
            accentColor = readingColor(latest.glucoseMgdl, low, high),
        )
    }

    private fun readingColor(glucose: Int, low: Int, high: Int): Int {
        return when {
            // Both bounds are inclusive. With the defaults, 70 takes the first color, 180 takes
            // the second, and 71 to 179 take the third.
            glucose <= low -> Color.parseColor("#1E88E5")
            glucose >= high -> Color.parseColor("#D84315")
            else -> Color.parseColor("#2E7D32")
        }
    }

    private fun trendArrow(previous: Int?, current: Int): String {
        if (previous == null) return "->"
        // For example, 120 after 108 is +12, which gives "^". 100 after 120 is -20, which gives
        // "vv". Any change under 5 either way gives "->".
        val delta = current - previous
        return when {
            delta >= 15 -> "^^"
            delta >= 5 -> "^"
            delta <= -15 -> "vv"
            delta <= -5 -> "v"
            else -> "->"
        }
    }

    /**
     * Scales each value between the series minimum and maximum onto ten characters. For example,
     * 100, 145 and 190 give ratios 0, 0.5 and 1, so indices 0, 5 and 9, which produce ".+@".
     */
    private fun sparkline(values: List<Int>): String {
        if (values.size < 2) return "No trend yet"
        val chars = "._-:=+*#%@"
        val min = values.minOrNull() ?: return "No trend yet"
        val max = values.maxOrNull() ?: return "No trend yet"
        // A flat series would divide by zero, so it prints the top character once per value, at
        // most 18 times.
        if (min == max) return chars.last().toString().repeat(values.size.coerceAtMost(18))
        return values.joinToString(separator = "") { value ->
            val ratio = (value - min).toFloat() / (max - min).toFloat()
            val index = (ratio * (chars.length - 1)).roundToInt().coerceIn(0, chars.length - 1)
            chars[index].toString()
        }
    }

    private data class WidgetState(
        val title: String,
        val reading: String,
        val arrow: String,
        val updatedText: String,
        val graphText: String,
        val accentColor: Int,
    )
}
