/*
 * Decides whether a glucose reading should raise a high or low alert and, if so, posts an
 * alarm-category notification with Snooze and Turn off actions, plus a full-screen alarm activity
 * when the screen is locked. Alert settings are read from AlertSettingsStore on every reading, and
 * refreshSettingsIfStale refreshes them in the background from AlertSettingsRepository.
 * Per-reading state lives in one private SharedPreferences file: the last alerted key, the last
 * dismissed key and a snooze deadline per zone. evaluateReading reads that state, and
 * dismissCurrentAlarm and snoozeCurrentAlarm write it. The reading key, zone name and notification
 * id that evaluateReading places into the alarm and action intents are the values the dismiss and
 * snooze methods take.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.AlertSettingsStore
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.logging.DDotAuditLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come from get in the companion, which keeps one per
 * process.
 */
class GlucoseAlertManager private constructor(context: Context) {
    /**
     * Only the application context is kept, so the long-lived singleton does not hold on to the
     * caller's activity.
     */
    private val appContext = context.applicationContext

    private val repository = AlertSettingsRepository.get(appContext)
    private val store = AlertSettingsStore.get(appContext)

    /**
     * Holds last_alerted_reading, dismissed_reading and the snooze_until_high and snooze_until_low
     * deadlines in epoch milliseconds.
     */
    private val prefs =
        appContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later launches.
     * Dispatchers.IO runs the network fetch off the caller's thread. The scope is never cancelled
     * and lives as long as the singleton.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO
        )

    /**
     * Returns at once unless force is true or at least 15 minutes have passed since
     * store.lastSyncMs(). For example, a sync 10 minutes ago makes this a no-op. The fetch result
     * is saved to the store, and a thrown failure is swallowed by runCatching, so nothing is
     * saved.
     */
    fun refreshSettingsIfStale(force: Boolean = false) {
        val now = System.currentTimeMillis()

        if (
            !force &&
            now - store.lastSyncMs() <
            SETTINGS_REFRESH_MS
        ) {
            return
        }

        // Fire-and-forget: the caller does not wait, so a reading evaluated before this finishes
        // still sees the previously stored settings.
        scope.launch {
            runCatching {
                repository.getAlertSettings()
            }.onSuccess(store::save)
        }
    }

    /**
     * Entry point for readings as they arrive; it differs from onCachedReading only in the source
     * label written to the log.
     */
    fun onNewReading(
        glucoseMgdl: Int,
        recordedAt: String,
        isHistory: Boolean
    ) {
        evaluateReading(
            glucoseMgdl = glucoseMgdl,
            recordedAt = recordedAt,
            isHistory = isHistory,
            source = "live"
        )
    }

    fun onCachedReading(
        glucoseMgdl: Int,
        recordedAt: String,
        isHistory: Boolean
    ) {
        evaluateReading(
            glucoseMgdl = glucoseMgdl,
            recordedAt = recordedAt,
            isHistory = isHistory,
            source = "cached"
        )
    }

    /**
     * The checks run in a fixed order, and each returns early with a log line: history, normal
     * range, alerts disabled, dismissed, snoozed, already alerted, then notification permission.
     * Only a reading that passes all of them is posted and recorded as the last alerted key.
     */
    private fun evaluateReading(
        glucoseMgdl: Int,
        recordedAt: String,
        isHistory: Boolean,
        source: String
    ) {
        Log.d(
            AlertTag,
            "evaluateReading source=$source glucose=$glucoseMgdl recordedAt=$recordedAt isHistory=$isHistory"
        )

        if (isHistory) {
            Log.d(
                AlertTag,
                "skip alert: historical reading"
            )
            return
        }

        // Settings are loaded on every call, so a save made by refreshSettingsIfStale takes effect
        // from the next reading.
        val settings = store.load()
        val zone = zoneFor(
            glucoseMgdl = glucoseMgdl,
            settings = settings
        )

        // The key joins zone, raw timestamp and value, for example "HIGH|<recordedAt>|250". The
        // same reading delivered again, live or cached, produces the same key and is caught by the
        // dismissed and duplicate checks.
        val readingKey = readingKey(
            zone = zone,
            recordedAt = recordedAt,
            glucoseMgdl = glucoseMgdl
        )

        if (zone == AlertZone.NORMAL) {
            Log.d(
                AlertTag,
                "skip alert: reading in normal range"
            )
            return
        }

        if (!settings.systemAlertsEnabled) {
            Log.d(
                AlertTag,
                "skip alert: system alerts disabled"
            )
            return
        }

        // Only one dismissed key is stored, so dismissing a newer reading forgets the earlier one.
        if (isDismissedReading(readingKey)) {
            Log.d(
                AlertTag,
                "skip alert: reading already dismissed key=$readingKey"
            )
            return
        }

        // Snoozes are kept per zone, so a snoozed HIGH alert does not hold back a LOW alert.
        if (isZoneSnoozed(zone)) {
            Log.d(
                AlertTag,
                "skip alert: zone snoozed zone=${zone.name}"
            )
            return
        }

        val lastAlertedKey = lastAlertedReadingKey()

        // Any new timestamp or value in an alerting zone posts again, replacing the earlier
        // notification because the id is fixed per zone.
        if (lastAlertedKey == readingKey) {
            Log.d(
                AlertTag,
                "skip alert: duplicate reading key=$readingKey"
            )
            return
        }

        // Channels must exist before building the notification, because on Android 8+ its sound
        // and vibration come from the chosen channel.
        ensureChannels()

        if (!canPostNotifications()) {
            Log.w(
                AlertTag,
                "skip alert: notification permission/channel unavailable"
            )
            return
        }

        val isHigh = zone == AlertZone.HIGH
        val title =
            if (isHigh) "High glucose alert"
            else "Low glucose alert"

        // The message quotes the threshold that was crossed: highThreshold for HIGH and
        // lowThreshold for LOW.
        val threshold =
            if (isHigh) settings.highThreshold
            else settings.lowThreshold

        val direction =
            if (isHigh) "above"
            else "below"

        // If the timestamp cannot be formatted, the raw recordedAt string is passed as the
        // fallback label.
        val recordedLabel =
            AppDateTime.formatApiUtc(
                value =
                    recordedAt,
                pattern =
                    "d MMM, h:mm a",
                fallback =
                    recordedAt
            )

        val message =
            "Reading $glucoseMgdl mg/dL at " +
                    "$recordedLabel is $direction your " +
                    "threshold of $threshold mg/dL."

        // HIGH uses id 1001 and LOW uses 1002, so at most one notification per zone is shown at a
        // time.
        val notificationId =
            notificationIdFor(zone)

        val launchIntent = Intent(
            appContext,
            MainActivity::class.java
        ).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The request code is the notification id, and the alarm, snooze and dismiss intents add
        // 100, 200 and 300 to it. For HIGH this gives 1001, 1101, 1201 and 1301. Each
        // PendingIntent therefore stays distinct instead of one being overwritten by
        // FLAG_UPDATE_CURRENT.
        val launchPendingIntent =
            PendingIntent.getActivity(
                appContext,
                notificationId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        // The alarm activity gets everything it needs to show the alert and offer snooze by
        // itself, including the zone's snooze minutes.
        val alarmIntent =
            GlucoseAlarmActivity.createIntent(
                context = appContext,
                zone = zone.name,
                readingKey = readingKey,
                notificationId = notificationId,
                title = title,
                body = message,
                glucoseMgdl = glucoseMgdl,
                recordedAt = recordedAt,
                vibrateOnly =
                    settings.vibrateOnly,
                silenceAll =
                    settings.silenceAll,
                snoozeMinutes =
                    snoozeMinutesFor(
                        zone,
                        settings
                    )
            )

        val alarmPendingIntent =
            PendingIntent.getActivity(
                appContext,
                notificationId + 100,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        val snoozePendingIntent =
            PendingIntent.getBroadcast(
                appContext,
                notificationId + 200,
                GlucoseAlarmActionReceiver.snoozeIntent(
                    context = appContext,
                    zone = zone.name,
                    readingKey = readingKey,
                    notificationId =
                        notificationId,
                    snoozeMinutes =
                        snoozeMinutesFor(
                            zone,
                            settings
                        )
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        val dismissPendingIntent =
            PendingIntent.getBroadcast(
                appContext,
                notificationId + 300,
                GlucoseAlarmActionReceiver.dismissIntent(
                    context = appContext,
                    readingKey = readingKey,
                    notificationId =
                        notificationId
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        // The full-screen alarm is only shown over a locked screen.
        val shouldUseFullScreenAlarm =
            settings.lockScreenAlert &&
                    shouldLaunchFullScreenAlarm()

        // The channel comes from the sound settings. The full-screen intent is attached only when
        // the lock-screen setting is on and shouldLaunchFullScreenAlarm allows it; otherwise null
        // is passed with high priority off.
        val notification = NotificationCompat.Builder(
            appContext,
            channelIdFor(settings)
        )
            .setSmallIcon(
                R.drawable
                    .ic_notifications
            )
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(
                NotificationCompat
                    .BigTextStyle()
                    .bigText(message)
            )
            .setPriority(
                NotificationCompat
                    .PRIORITY_MAX
            )
            .setCategory(
                NotificationCompat
                    .CATEGORY_ALARM
            )
            .setVisibility(
                NotificationCompat
                    .VISIBILITY_PUBLIC
            )
            .setAutoCancel(true)
            .setContentIntent(
                launchPendingIntent
            )
            .setOngoing(true)
            .addAction(
                0,
                "Snooze",
                snoozePendingIntent
            )
            .addAction(
                0,
                "Turn off",
                dismissPendingIntent
            )
            .setFullScreenIntent(
                if (shouldUseFullScreenAlarm) alarmPendingIntent else null,
                shouldUseFullScreenAlarm
            )
            .build()

        // Posting under the per-zone id replaces any alert already shown for that zone.
        NotificationManagerCompat
            .from(appContext)
            .notify(
                notificationId,
                notification
            )

        Log.d(
            AlertTag,
            "alert posted zone=${zone.name} " +
                    "notificationId=$notificationId " +
                    "key=$readingKey"
        )

        // The audit event name is glucose_alert_high or glucose_alert_low.
        DDotAuditLogger.notificationReceived(
            "glucose_alert_${
                zone.name.lowercase()
            }"
        )

        // The key is recorded only after a successful post, so readings skipped by the permission
        // check can still alert later. apply() writes the key asynchronously.
        prefs.edit()
            .putString(
                KEY_LAST_ALERTED_READING,
                readingKey
            )
            .apply()
    }

    /**
     * LOW is checked first, and both comparisons are strict. With low 70 and high 180, 69 is LOW,
     * 70 and 180 are NORMAL, and 181 is HIGH. A disabled side never yields its zone.
     */
    private fun zoneFor(
        glucoseMgdl: Int,
        settings: AlertSettingsDto
    ): AlertZone {
        return when {
            settings.lowEnabled &&
                    glucoseMgdl <
                    settings.lowThreshold ->
                AlertZone.LOW

            settings.highEnabled &&
                    glucoseMgdl >
                    settings.highThreshold ->
                AlertZone.HIGH

            else ->
                AlertZone.NORMAL
        }
    }

    /**
     * Records the key so this exact reading is never alerted again, then removes the notification.
     * Any zone snooze is left untouched.
     */
    fun dismissCurrentAlarm(
        readingKey: String,
        notificationId: Int
    ) {
        prefs.edit()
            .putString(
                KEY_DISMISSED_READING,
                readingKey
            )
            .apply()

        NotificationManagerCompat
            .from(appContext)
            .cancel(notificationId)
    }

    /**
     * An unknown zone name returns without changing anything, and the notification stays posted.
     * Otherwise the zone is snoozed and the reading is also marked dismissed, so it does not
     * return once the snooze expires.
     */
    fun snoozeCurrentAlarm(
        zoneName: String,
        readingKey: String,
        notificationId: Int,
        snoozeMinutes: Int
    ) {
        val zone =
            runCatching {
                AlertZone.valueOf(
                    zoneName
                )
            }.getOrNull()
                ?: return

        // Minutes below 1 become 1. Fifteen minutes gives now + 900000 ms.
        val until =
            System.currentTimeMillis() +
                    (snoozeMinutes.coerceAtLeast(1) *
                            60_000L)

        prefs.edit()
            .putLong(
                snoozeKey(zone),
                until
            )
            .putString(
                KEY_DISMISSED_READING,
                readingKey
            )
            .apply()

        NotificationManagerCompat
            .from(appContext)
            .cancel(notificationId)
    }

    /**
     * On Android 13+ only the POST_NOTIFICATIONS runtime permission is checked. Below that, the
     * app-level notifications switch is checked.
     */
    private fun canPostNotifications(): Boolean {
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
     * Does nothing below Android 8. It deletes the three old channel ids on every call, then stops
     * if the sound channel already exists. The app cannot change a channel's sound or vibration
     * after it is created, so each behaviour has its own channel.
     */
    private fun ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager =
            appContext.getSystemService(
                NotificationManager::class.java
            ) ?: return

        listOf(
            LEGACY_CHANNEL_SOUND,
            LEGACY_CHANNEL_VIBRATE,
            LEGACY_CHANNEL_SILENT
        ).forEach { legacyId ->
            manager.deleteNotificationChannel(
                legacyId
            )
        }

        // The sound channel's presence marks all current channels as created.
        if (
            manager.getNotificationChannel(
                CHANNEL_SOUND
            ) != null
        ) {
            return
        }

        // The sound channel plays the bundled beep with alarm audio attributes and also vibrates.
        val soundChannel =
            NotificationChannel(
                CHANNEL_SOUND,
                "Glucose Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description =
                    "High and low glucose alerts with sound and vibration."

                enableVibration(true)

                setSound(
                    alertSoundUri(),
                    audioAttributes()
                )
            }

        val vibrateChannel =
            NotificationChannel(
                CHANNEL_VIBRATE,
                "Glucose Alerts Vibrate",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description =
                    "High and low glucose alerts with vibration only."

                enableVibration(true)

                setSound(
                    null,
                    null
                )
            }

        // Default importance with no sound and no vibration means the alert is listed quietly
        // rather than as a heads-up.
        val silentChannel =
            NotificationChannel(
                CHANNEL_SILENT,
                "Glucose Alerts Silent",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description =
                    "Glucose alerts without sound or vibration."

                enableVibration(false)

                setSound(
                    null,
                    null
                )
            }

        manager.createNotificationChannel(
            soundChannel
        )

        manager.createNotificationChannel(
            vibrateChannel
        )

        manager.createNotificationChannel(
            silentChannel
        )
    }

    /**
     * silenceAll takes precedence over vibrateOnly. When neither is set, the sound channel is
     * used.
     */
    private fun channelIdFor(
        settings: AlertSettingsDto
    ): String {
        return when {
            settings.silenceAll -> CHANNEL_SILENT

            settings.vibrateOnly -> CHANNEL_VIBRATE

            else -> CHANNEL_SOUND
        }
    }

    /**
     * True only when the keyguard is locked. Below Android 14 the full-screen permission is
     * assumed. A missing NotificationManager counts as allowed, because the check is != false.
     */
    private fun shouldLaunchFullScreenAlarm(): Boolean {
        val keyguardManager = appContext.getSystemService(KeyguardManager::class.java)

        val notificationManager = appContext.getSystemService(NotificationManager::class.java)

        val isLocked = keyguardManager?.isKeyguardLocked == true

        val canUseFullScreenIntent = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            notificationManager?.canUseFullScreenIntent() != false

        return isLocked && canUseFullScreenIntent
    }

    /**
     * Returns a settings intent only on Android 14+ when full-screen intents are not allowed;
     * otherwise it returns null, including when the manager is unavailable. NEW_TASK lets it start
     * from a non-activity context.
     */
    fun fullScreenPermissionIntent(): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null
        }

        val notificationManager = appContext.getSystemService(NotificationManager::class.java)

        if (
            notificationManager == null ||
            notificationManager.canUseFullScreenIntent()
        ) {
            return null
        }

        return Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:${appContext.packageName}")

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun isDismissedReading(
        readingKey: String
    ): Boolean {
        return prefs.getString(
            KEY_DISMISSED_READING,
            null
        ) == readingKey
    }

    /**
     * A missing key reads as 0, which means not snoozed. Expired deadlines are left in preferences
     * but are ignored.
     */
    private fun isZoneSnoozed(
        zone: AlertZone
    ): Boolean {
        val until =
            prefs.getLong(
                snoozeKey(zone),
                0L
            )

        return until >
                System.currentTimeMillis()
    }

    private fun lastAlertedReadingKey(): String? {
        return prefs.getString(
            KEY_LAST_ALERTED_READING,
            null
        )
    }

    /**
     * Uses the zone's repeat minutes. Null, zero or negative values fall back to 15, so 0 becomes
     * 15 and 30 stays 30.
     */
    private fun snoozeMinutesFor(
        zone: AlertZone,
        settings: AlertSettingsDto
    ): Int {
        return (when (zone) {
            AlertZone.HIGH -> {
                settings.highRepeatMinutes
            }

            AlertZone.LOW -> {
                settings.lowRepeatMinutes
            }

            AlertZone.NORMAL -> {
                null
            }
        })?.takeIf {
            it > 0
        } ?: DEFAULT_SNOOZE_MINUTES
    }

    /**
     * USAGE_ALARM routes the channel's sound through the alarm audio stream.
     */
    private fun audioAttributes():
            AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(
                AudioAttributes
                    .USAGE_ALARM
            )
            .setContentType(
                AudioAttributes
                    .CONTENT_TYPE_SONIFICATION
            )
            .build()
    }

    /**
     * Builds an android.resource URI pointing at the raw beep_sound resource in this package.
     */
    fun alertSoundUri(): Uri {
        return Uri.parse(
            "android.resource://${appContext.packageName}/${R.raw.beep_sound}"
        )
    }

    private enum class AlertZone {
        NORMAL,
        HIGH,
        LOW
    }

    companion object {
        private const val PREFS_NAME =
            "glucose_alert_state"

        private const val KEY_LAST_ALERTED_READING =
            "last_alerted_reading"

        private const val KEY_DISMISSED_READING =
            "dismissed_reading"

        private const val AlertTag =
            "GlucoseAlert"

        private const val DEFAULT_SNOOZE_MINUTES =
            15

        /**
         * 15 minutes expressed as 900000 ms.
         */
        private const val SETTINGS_REFRESH_MS =
            15 * 60 * 1000L

        private const val LEGACY_CHANNEL_SOUND =
            "glucose_alerts_sound"

        private const val CHANNEL_SOUND =
            "glucose_alerts_sound_v2"

        private const val LEGACY_CHANNEL_VIBRATE =
            "glucose_alerts_vibrate"

        private const val CHANNEL_VIBRATE =
            "glucose_alerts_vibrate_v2"

        private const val LEGACY_CHANNEL_SILENT =
            "glucose_alerts_silent"

        private const val CHANNEL_SILENT =
            "glucose_alerts_silent_v2"

        @Volatile
        private var INSTANCE:
                GlucoseAlertManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * each creating an instance.
         */
        fun get(
            context: Context
        ): GlucoseAlertManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GlucoseAlertManager(context)

                    .also {
                        INSTANCE = it
                    }
                }
            }

        /**
         * NORMAL would map to 1002, but evaluateReading returns before asking for an id for a
         * normal reading.
         */
        private fun notificationIdFor(
            zone: AlertZone
        ): Int {
            return when (zone) {
                AlertZone.HIGH -> 1001
                else -> 1002
            }
        }

        /**
         * Produces snooze_until_high or snooze_until_low.
         */
        private fun snoozeKey(
            zone: AlertZone
        ): String {
            return "snooze_until_" +
                    zone.name
                    .lowercase()
        }

        /**
         * Uses the zone name, raw recordedAt and value separated by '|'. Reading key strings are
         * compared exactly.
         */
        private fun readingKey(
            zone: AlertZone,
            recordedAt: String,
            glucoseMgdl: Int
        ): String {
            return "${zone.name}|$recordedAt|$glucoseMgdl"
        }
    }
}
