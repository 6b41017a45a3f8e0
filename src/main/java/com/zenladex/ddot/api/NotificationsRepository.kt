/*
 * Wraps the notifications API for the "account" scope and unwraps each response into a DTO list, a
 * single DTO, or a count. All screens share one instance through get(). Every call is a suspend
 * call, and service errors reach the caller except in tryMarkAccountNotificationRead.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.MarkAllNotificationsReadRequest
import com.zenladex.ddot.api.models.NotificationDto
import com.zenladex.ddot.api.models.NotificationsUnreadCountResponse
import com.zenladex.ddot.api.services.NotificationsApiService

class NotificationsRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This is a getter with no backing field, so each call uses whatever service ApiClient holds
     * at that moment.
     */
    private val notificationsService: NotificationsApiService
        get() = ApiClient.notificationsService

    /**
     * Paging starts at 1 by default. Only the notifications list is returned, and any other fields
     * of the response are dropped.
     */
    suspend fun listAccountNotifications(page: Int = 1, limit: Int = 50): List<NotificationDto> {
        return notificationsService.listNotifications(
            "account",
            page,
            limit
        ).notifications
    }

    suspend fun unreadCount(): NotificationsUnreadCountResponse {
        return notificationsService.unreadCount("account")
    }

    suspend fun markRead(notificationId: String): NotificationDto {
        return notificationsService.markRead(notificationId).notification
    }

    /** Marks one notification read; null when that fails, so the caller can go on without it. */
    suspend fun tryMarkAccountNotificationRead(notificationId: String): NotificationDto? =
        runCatching { markRead(notificationId) }.getOrNull()

    /**
     * Returns the number of updated notifications that the server reports.
     */
    suspend fun markAllRead(): Int {
        val body = MarkAllNotificationsReadRequest("account")
        return notificationsService.markAllRead(body).updated
    }

    companion object {
        @Volatile private var instance: NotificationsRepository? = null

        fun get(context: Context): NotificationsRepository {
            // The volatile read skips the lock once an instance exists. The second check inside
            // the lock stops two threads from both constructing one. Only the first context passed
            // is used, and later ones are ignored.
            return instance ?: synchronized(this) {
                instance ?: NotificationsRepository(context).also { instance = it }
            }
        }
    }
}
