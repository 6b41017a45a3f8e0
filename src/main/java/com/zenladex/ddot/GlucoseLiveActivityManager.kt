/*
 * Keeps one ongoing, silent notification up to date, showing the newest glucose reading for each
 * device from the sync manager's recent local readings. refreshFromLocalReadings checks permission
 * and the channel, loads thresholds, then passes the readings to buildCards, which groups them by
 * device and gives each device its latest value, trend arrow, accent color and a four-hour
 * sparkline bitmap. The first card fills the collapsed view. The expanded view shows that card and
 * an optional second one. The notification is posted under one fixed ID, so each refresh replaces
 * the last one and cancel removes it. One instance, built through get and holding only the
 * application context, is shared across the process.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenladex.ddot.api.AlertSettingsStore
import com.zenladex.ddot.api.AuthRepository
import java.util.Locale
import kotlin.math.max

/**
 * The constructor is private, so instances come only from get and every caller shares one manager.
 */
class GlucoseLiveActivityManager private constructor(context: Context) {
    /**
     * Only the application context is kept, so the process-wide instance holds no activity or
     * service.
     */
    private val appContext = context.applicationContext
    private val alertSettingsStore = AlertSettingsStore.get(appContext)

    /**
     * Each call rebuilds every view and bitmap and reposts. It returns without posting when
     * permission is missing, there are no readings, or no card can be built.
     */
    fun refreshFromLocalReadings() {
        if (!canPostNotifications()) return
        ensureChannel()
        // Any exception from loading, drawing or posting is logged below, and the notification
        // last posted stays as it was.
        runCatching {
            // Takes up to 240 recent readings, oldest first. Readings whose timestamp does not
            // parse get Long.MAX_VALUE and sort to the end.
            val localReadings = D3SyncManager.get(appContext)
                .recentReadingsSnapshot(limit = 240)
                .sortedBy { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: Long.MAX_VALUE }
            // runCatching is inline, so this return leaves refreshFromLocalReadings itself. An
            // empty snapshot leaves any existing notification in place rather than cancelling it.
            if (localReadings.isEmpty()) return
            val thresholds = alertSettingsStore.load()
            // Missing, zero or negative thresholds fall back to 70 and 180 mg/dL.
            val low = thresholds.lowThreshold?.takeIf { it > 0 } ?: 70
            val high = thresholds.highThreshold?.takeIf { it > 0 } ?: 180
            // Only the two most recently active devices are shown. Any further cards are built and
            // then dropped.
            val cards = buildCards(localReadings, low, high).take(2)
            val first = cards.firstOrNull() ?: return
            val contentTitle = "${first.name} · Glucose"
            val contentText = "${first.valueText} mg/dL · ${first.statusText} · ${first.updatedText}"
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking another.
            val openAppIntent = Intent(appContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // UPDATE_CURRENT updates an existing PendingIntent with the same request code.
            val openPending = PendingIntent.getActivity(
                appContext,
                91001,
                openAppIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The collapsed layout holds a single card, so it always shows the newest device.
            val collapsedViews = RemoteViews(appContext.packageName, R.layout.notification_glucose_live).apply {
                bindCompactCard(this, first)
            }
            val expandedViews = RemoteViews(appContext.packageName, R.layout.notification_glucose_live_big).apply {
                bindExpandedCard(
                    this,
                    first,
                    R.id.notif_live_card_one_title,
                    R.id.notif_live_card_one_value,
                    R.id.notif_live_card_one_unit,
                    R.id.notif_live_card_one_graph,
                    R.id.notif_live_card_one_status_dot,
                    R.id.notif_live_card_one_status,
                    R.id.notif_live_card_one_time
                )
                // Visibility is set in both branches, so the second slot and its spacer never
                // depend on the layout's own defaults.
                val second = cards.getOrNull(1)
                if (second != null) {
                    setViewVisibility(R.id.notif_live_card_two, View.VISIBLE)
                    setViewVisibility(R.id.notif_live_card_spacing, View.VISIBLE)
                    bindExpandedCard(
                        this,
                        second,
                        R.id.notif_live_card_two_title,
                        R.id.notif_live_card_two_value,
                        R.id.notif_live_card_two_unit,
                        R.id.notif_live_card_two_graph,
                        R.id.notif_live_card_two_status_dot,
                        R.id.notif_live_card_two_status,
                        R.id.notif_live_card_two_time
                    )
                } else {
                    setViewVisibility(R.id.notif_live_card_two, View.GONE)
                    setViewVisibility(R.id.notif_live_card_spacing, View.GONE)
                }
            }
            // A redacted copy for secure lock screens, with plain title and text and no custom
            // views.
            val publicVersion = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSilent(true)
                .build()
            // Ongoing keeps the notification from being swiped away. Silent and onlyAlertOnce let
            // each refresh replace the content without sound or a new alert. The accent follows
            // the first card, but colorized is off.
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCustomContentView(collapsedViews)
                .setCustomBigContentView(expandedViews)
                .setCustomHeadsUpContentView(expandedViews)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setPublicVersion(publicVersion)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPending)
                .setColor(first.accentColor)
                .setColorized(false)
                .build()
            // Posting under the fixed NOTIFICATION_ID replaces the previous notification instead
            // of adding another.
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
        }.onFailure { error ->
            Log.w("GlucoseLiveActivityManager", "refreshFromLocalReadings failed", error)
        }
    }

    /**
     * Removes the notification that refreshFromLocalReadings posts, matched by the same ID.
     */
    fun cancel() {
        NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
    }

    /**
     * One rendered device, with text ready for RemoteViews. graphBitmap is null when fewer than
     * two usable points exist.
     */
    private data class LiveCard(
        val name: String,
        val valueText: String,
        val unitText: String,
        val statusText: String,
        val updatedText: String,
        val accentColor: Int,
        val graphBitmap: Bitmap?
    )

    /**
     * Uses the cached name from AuthRepository. A null or blank name becomes the literal User.
     */
    private fun resolveUserName(): String {
        val cached = AuthRepository.get(appContext).getCachedCurrentUserName()
        return if (cached.isNullOrBlank()) "User" else cached
    }

    /**
     * Produces one card per device. Devices are ordered by their newest parsed reading, newest
     * first, and ties are broken by device ID.
     */
    private fun buildCards(
        readings: List<D3QueuedReading>,
        low: Int,
        high: Int
    ): List<LiveCard> {
        val userName = resolveUserName()
        return readings
            .groupBy { it.deviceId }
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, List<D3QueuedReading>>> { entry ->
                    entry.value.maxOfOrNull { reading ->
                        AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: Long.MIN_VALUE
                    } ?: Long.MIN_VALUE
                }.thenBy { entry -> entry.key }
            )
            .mapIndexedNotNull { index, entry ->
                val deviceId = entry.key
                // Readings within a device are ordered oldest first. Unparsable timestamps sort
                // last, so such a reading can become the latest live one.
                val orderedReadings = entry.value.sortedBy { reading ->
                    AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: Long.MAX_VALUE
                }
                // Prefers the newest live reading over history entries. If every reading is
                // history, the newest of those is used.
                val latest = orderedReadings.lastOrNull { !it.isHistory } ?: orderedReadings.lastOrNull() ?: return@mapIndexedNotNull null
                val latestIndex = orderedReadings.indexOf(latest)
                // The trend compares against the reading just before latest in time order, live or
                // history. If there is none, the arrow is flat.
                val previous = if (latestIndex > 0) orderedReadings[latestIndex - 1] else null
                val color = readingColor(latest.glucoseMgdl, low, high)
                // All of the device's readings go to the graph, history included, and
                // lastFourHourPoints cuts its own window ending at latest.
                val graphPoints = lastFourHourPoints(orderedReadings, latest.recordedAt)
                LiveCard(
                    name = cardDisplayName(index, userName, deviceId),
                    valueText = "${latest.glucoseMgdl} ${trendArrow(previous?.glucoseMgdl, latest.glucoseMgdl)}",
                    unitText = "mg/dL",
                    statusText = if (latest.isHistory) "Recent" else "Connected",
                    updatedText = AppDateTime.formatApiUtc(
                        latest.recordedAt,
                        pattern = "h:mm a",
                        fallback = latest.recordedAt
                    ),
                    accentColor = color,
                    graphBitmap = buildSparklineBitmap(graphPoints, color, GRAPH_BASE_COLOR)
                )
            }
    }

    /**
     * A rise of 15 or more gives ↑, and 5 to 14 gives ↗; falls mirror this, and anything else
     * gives →. Example: 120 then 138 gives a diff of 18, so ↑; 120 then 114 gives -6, so ↘.
     */
    private fun trendArrow(previous: Int?, latest: Int): String {
        val previousValue = previous ?: return "→"
        val diff = latest - previousValue
        return when {
            diff >= 15 -> "↑"
            diff >= 5 -> "↗"
            diff <= -15 -> "↓"
            diff <= -5 -> "↘"
            else -> "→"
        }
    }

    /**
     * The first card is always labeled with the user's name, whatever its device. Other cards get
     * a fixed label for MANUAL_DEVICE_ID, compared case-insensitively, or Sensor plus the last
     * four ID characters in upper case; ab12cd34 becomes Sensor CD34.
     */
    private fun cardDisplayName(
        index: Int,
        userName: String,
        deviceId: String
    ): String = when {
        index == 0 -> userName
        deviceId.equals(MANUAL_DEVICE_ID, ignoreCase = true) -> "Manual Glucose"
        else -> "Sensor ${deviceId.takeLast(4).uppercase(Locale.ROOT)}"
    }

    private fun lastFourHourPoints(
        readings: List<D3QueuedReading>,
        latestRecordedAt: String
    ): List<SparkPoint> {
        // If latest's timestamp cannot be parsed, the result is empty and the card gets no graph.
        val endMillis = AppDateTime.parseApiUtc(latestRecordedAt)?.time ?: return emptyList()
        val startMillis = endMillis - FOUR_HOURS_MS
        // Readings with unparsable timestamps are dropped from the graph.
        val allPoints = readings.mapNotNull { reading ->
            val timestamp = AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: return@mapNotNull null
            SparkPoint(timestampMillis = timestamp, value = reading.glucoseMgdl)
        }
        // The window includes both ends. Readings newer than latest, such as later history
        // entries, fall outside it.
        val inWindow = allPoints.filter { it.timestampMillis in startMillis..endMillis }
        val anchorBefore = allPoints.lastOrNull { it.timestampMillis < startMillis }
        // The last value before the window is carried to its start so the line begins at the left edge.
        val merged = buildList {
            anchorBefore?.let { anchor ->
                add(SparkPoint(startMillis, anchor.value))
            }
            // Points that repeat both time and value are then merged. A reading exactly at the
            // window start that matches the carried anchor appears only once.
            addAll(inWindow)
        }.distinctBy { it.timestampMillis to it.value }
        // A list of up to MAX_SPARK_POINTS points is returned unchanged.
        if (merged.size <= MAX_SPARK_POINTS) return merged
        // Longer lists are thinned to every step-th index plus the first and last point. For 200
        // points, step is 200 / 80 = 2, so the even indices and the final point remain.
        val step = max(1, merged.size / MAX_SPARK_POINTS)
        return merged.filterIndexed { index, _ -> index == 0 || index == merged.lastIndex || index % step == 0 }
    }

    /**
     * Draws into a transparent 320 by 64 bitmap. It returns null for fewer than two points, or
     * when all points share one timestamp and the x scale would divide by zero.
     */
    private fun buildSparklineBitmap(
        points: List<SparkPoint>,
        color: Int,
        gridColor: Int,
        widthPx: Int = 320,
        heightPx: Int = 64
    ): Bitmap? {
        if (points.size < 2) return null
        // Sorting here keeps the path moving left to right even if the points arrive out of order.
        val sorted = points.sortedBy { it.timestampMillis }
        val minValue = sorted.minOf { it.value }
        val maxValue = sorted.maxOf { it.value }
        val minTime = sorted.first().timestampMillis
        val maxTime = sorted.last().timestampMillis
        if (maxTime <= minTime) return null
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT)
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = color
        }
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            this.color = gridColor
        }
        // With the default size, 6 px of padding leaves a 308 by 52 drawing area and puts the
        // middle line at y = 32.
        val paddingX = 6f
        val paddingY = 6f
        val drawWidth = widthPx.toFloat() - (paddingX * 2f)
        val drawHeight = heightPx.toFloat() - (paddingY * 2f)
        val centerY = paddingY + drawHeight / 2f
        // The middle line marks the vertical center of the plot, not any glucose level.
        canvas.drawLine(paddingX, centerY, paddingX + drawWidth, centerY, gridPaint)
        val path = Path()
        sorted.forEachIndexed { index, point ->
            val xRatio = (point.timestampMillis - minTime).toFloat() / (maxTime - minTime).toFloat()
            // A flat series is drawn on the middle line instead of dividing by a zero range.
            val yRatio = if (maxValue == minValue) {
                0.5f
            } else {
                (point.value - minValue).toFloat() / (maxValue - minValue).toFloat()
            }
            // A point halfway through the time span lands at x = 6 + 0.5 × 308 = 160.
            val x = paddingX + (xRatio.coerceIn(0f, 1f) * drawWidth)
            // Canvas y grows downward, so the ratio is inverted. With the default size the maximum
            // value sits at y = 6 and the minimum at y = 58.
            val y = paddingY + (1f - yRatio.coerceIn(0f, 1f)) * drawHeight
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)
        return bitmap
    }

    /**
     * Readings at or below low, or at or above high, get one color, and values strictly between
     * get the other. The bounds count as out of range, so 70 with low = 70 takes the first color.
     */
    private fun readingColor(mgdl: Int, low: Int, high: Int): Int {
        if (mgdl <= low) return Color.parseColor("#FF6C5C")
        if (mgdl >= high) return Color.parseColor("#FF6C5C")
        return Color.parseColor("#FFFF9A4D")
    }

    /**
     * Fills the collapsed layout's fixed view IDs. The status dot is tinted with one constant
     * color, whatever the reading.
     */
    private fun bindCompactCard(views: RemoteViews, card: LiveCard) {
        views.setTextViewText(R.id.notif_live_title, "${card.name} · Glucose")
        views.setTextViewText(R.id.notif_live_reading_value, card.valueText)
        views.setTextViewText(R.id.notif_live_reading_meta, card.unitText)
        views.setTextViewText(R.id.notif_live_status, card.statusText)
        views.setTextViewText(R.id.notif_live_updated, card.updatedText)
        views.setTextColor(R.id.notif_live_reading_value, card.accentColor)
        views.setTextColor(R.id.notif_live_status_dot, STATUS_DOT_COLOR)
        // INVISIBLE rather than GONE keeps the graph's space, so the row does not shift when there
        // is no bitmap.
        if (card.graphBitmap != null) {
            views.setImageViewBitmap(R.id.notif_live_graph, card.graphBitmap)
            views.setViewVisibility(R.id.notif_live_graph, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.notif_live_graph, View.INVISIBLE)
        }
    }

    /**
     * Binds like bindCompactCard, but the view IDs are passed in, so one routine can fill either
     * slot of the expanded layout.
     */
    private fun bindExpandedCard(
        views: RemoteViews,
        card: LiveCard,
        titleId: Int,
        valueId: Int,
        unitId: Int,
        graphId: Int,
        statusDotId: Int,
        statusId: Int,
        timeId: Int
    ) {
        views.setTextViewText(titleId, "${card.name} · Glucose")
        views.setTextViewText(valueId, card.valueText)
        views.setTextViewText(unitId, card.unitText)
        views.setTextViewText(statusId, card.statusText)
        views.setTextViewText(timeId, card.updatedText)
        views.setTextColor(valueId, card.accentColor)
        views.setTextColor(statusDotId, STATUS_DOT_COLOR)
        if (card.graphBitmap != null) {
            views.setImageViewBitmap(graphId, card.graphBitmap)
            views.setViewVisibility(graphId, View.VISIBLE)
        } else {
            views.setViewVisibility(graphId, View.INVISIBLE)
        }
    }

    private fun canPostNotifications(): Boolean {
        // On Android 13 and later the runtime POST_NOTIFICATIONS permission decides. Earlier
        // versions check the app-level notification switch instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }
    }

    /**
     * Channels exist only from Android 8. An existing channel is left as it is, so the name,
     * importance and lock-screen visibility here take effect only when it is first created.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Glucose Live Activity",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Ongoing lock-screen glucose updates."
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * ensureChannel looks the channel up by this ID, so a different string would create a new
         * channel with the settings above.
         */
        private const val CHANNEL_ID = "glucose_live_activity_v1"
        /**
         * Shared by notify and cancel, which both need the same ID to replace and remove the
         * notification.
         */
        private const val NOTIFICATION_ID = 91000
        private const val MANUAL_DEVICE_ID = "00000000-0000-0000-0000-000000000000"
        /**
         * Four hours is 14,400,000 ms.
         */
        private const val FOUR_HOURS_MS = 4L * 60 * 60 * 1000
        private const val MAX_SPARK_POINTS = 80
        private val STATUS_DOT_COLOR = Color.parseColor("#FFFF8A4C")
        private val GRAPH_BASE_COLOR = Color.parseColor("#2AFFFFFF")

        /**
         * Volatile, together with the synchronized second check in get, means only one instance is
         * created and every thread sees it once it is assigned.
         */
        @Volatile
        private var instance: GlucoseLiveActivityManager? = null

        /**
         * Only the first caller's context is used, reduced to its application context; contexts
         * passed later are ignored.
         */
        fun get(context: Context): GlucoseLiveActivityManager {
            return instance ?: synchronized(this) {
                instance ?: GlucoseLiveActivityManager(context).also { instance = it }
            }
        }
    }

    /**
     * One plotted sample: epoch milliseconds and the glucose value in mg/dL.
     */
    internal data class SparkPoint(
        val timestampMillis: Long,
        val value: Int
    )
}
