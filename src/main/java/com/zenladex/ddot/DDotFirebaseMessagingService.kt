/*
 * Receives push messages and token changes. A new token goes to FcmTokenManager. A message is
 * audit-logged with a route label, then passed to FcmNotificationPresenter along with its title,
 * body, data and message id.
 */
package com.zenladex.ddot

import com.zenladex.ddot.logging.DDotAuditLogger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Handles FCM token refresh and shows incoming messages as notifications.
 */
class DDotFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FcmTokenManager.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Route comes from "type", else "route", else "fcm", and is used only for the audit log.
        val route = data["type"] ?: data["route"] ?: "fcm"
        DDotAuditLogger.notificationReceived(route)
        FcmNotificationPresenter.show(
            applicationContext,
            message.notification?.title,
            message.notification?.body,
            data,
            message.messageId,
        )
    }
}
