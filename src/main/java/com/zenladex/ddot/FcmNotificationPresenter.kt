/*
 * Shows incoming push messages as local notifications on one high-importance channel. show first
 * makes sure the channel exists, then returns early when notification permission is missing. Next
 * it picks the title and body from the message or its data map, with fixed fallbacks. Last, it
 * builds the tap intent through ShareLifecyclePushMessageHandler and posts the notification under
 * an id derived from the message id.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Displays FCM messages as local notifications.
 */
object FcmNotificationPresenter {
    const val CHANNEL_ID = "ddot_push"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so calling this before every notification creates
        // the channel only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "D Dot notifications",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Share and account notifications"
            },
        )
    }

    fun show(
        context: Context,
        title: String?,
        body: String?,
        data: Map<String, String>,
        messageId: String?,
    ) {
        val app = context.applicationContext
        ensureChannel(app)
        // On API 33 and above, a missing POST_NOTIFICATIONS grant drops the message without any
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // A blank value counts as missing, so the chain falls through to the data key and then to
        // the app name.
        val resolvedTitle = title?.takeIf { it.isNotBlank() }
            ?: data["title"]?.takeIf { it.isNotBlank() }
            ?: app.getString(R.string.app_name)
        val resolvedBody = body?.takeIf { it.isNotBlank() }
            ?: data["message"]?.takeIf { it.isNotBlank() }
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: "Open to view details."

        val contentIntent = ShareLifecyclePushMessageHandler.contentIntent(app, data)
        // The same message id gives the same request code, which is also the notification id, so a
        // repeated message replaces the earlier notification and its intent. Without an id, the
        // current time is used instead.
        val requestCode = (messageId ?: System.currentTimeMillis().toString()).hashCode()
        val pendingIntent = PendingIntent.getActivity(
            app,
            requestCode,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle(resolvedTitle)
            .setContentText(resolvedBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(resolvedBody))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(app).notify(requestCode, notification)
    }
}
