/*
 * Turns snooze and dismiss broadcasts for a glucose alarm into calls on GlucoseAlertManager. The
 * companion's two factories build explicit intents aimed at this receiver, each with a private
 * action string and its extras. onReceive reads those extras back, checks them, and forwards them
 * to the manager. A broadcast with any other action, or with a missing identifier, is ignored.
 */
package com.zenladex.ddot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GlucoseAlarmActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = GlucoseAlertManager.get(context)
        when (intent.action) {
            ACTION_SNOOZE -> {
                // orEmpty turns a missing extra into an empty string, so the isNotBlank check
                // below rejects it.
                val zone = intent.getStringExtra(EXTRA_ZONE).orEmpty()
                val readingKey = intent.getStringExtra(EXTRA_READING_KEY).orEmpty()
                // The -1 default marks a missing id, and the guard accepts only ids of zero or
                // more.
                val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
                // A missing value falls back to 15 minutes; this extra is not range-checked, so
                // zero or negative values pass through.
                val minutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 15)
                if (zone.isNotBlank() && readingKey.isNotBlank() && notificationId >= 0) {
                    manager.snoozeCurrentAlarm(zone, readingKey, notificationId, minutes)
                }
            }

            // Dismiss needs no zone, only the reading key and notification id.
            ACTION_DISMISS -> {
                val readingKey = intent.getStringExtra(EXTRA_READING_KEY).orEmpty()
                val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
                if (readingKey.isNotBlank() && notificationId >= 0) {
                    manager.dismissCurrentAlarm(readingKey, notificationId)
                }
            }
        }
    }

    /**
     * The action names and extra keys are private, so other code should build these intents
     * through the two factories.
     */
    companion object {
        private const val ACTION_SNOOZE = "com.zenladex.ddot.action.SNOOZE_GLUCOSE_ALARM"
        private const val ACTION_DISMISS = "com.zenladex.ddot.action.DISMISS_GLUCOSE_ALARM"
        private const val EXTRA_ZONE = "zone"
        private const val EXTRA_READING_KEY = "reading_key"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val EXTRA_SNOOZE_MINUTES = "snooze_minutes"

        /**
         * Example: snoozeIntent(ctx, z, k, 7, 10) leads onReceive to call snoozeCurrentAlarm(z, k,
         * 7, 10).
         */
        fun snoozeIntent(
            context: Context,
            zone: String,
            readingKey: String,
            notificationId: Int,
            snoozeMinutes: Int
        ): Intent =
            Intent(context, GlucoseAlarmActionReceiver::class.java).apply {
                action = ACTION_SNOOZE
                putExtra(EXTRA_ZONE, zone)
                putExtra(EXTRA_READING_KEY, readingKey)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                putExtra(EXTRA_SNOOZE_MINUTES, snoozeMinutes)
            }

        fun dismissIntent(
            context: Context,
            readingKey: String,
            notificationId: Int
        ): Intent =
            Intent(context, GlucoseAlarmActionReceiver::class.java).apply {
                action = ACTION_DISMISS
                putExtra(EXTRA_READING_KEY, readingKey)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
    }
}
