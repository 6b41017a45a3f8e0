/*
 * Declares the notification endpoints: paged listing, an unread count, and marking one or all
 * notifications as read. The list, count and mark-all calls each default their scope to account.
 * markRead addresses a single notification by id alone.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.MarkAllNotificationsReadRequest
import com.zenladex.ddot.api.models.MarkAllNotificationsReadResponse
import com.zenladex.ddot.api.models.MarkNotificationReadResponse
import com.zenladex.ddot.api.models.NotificationsResponse
import com.zenladex.ddot.api.models.NotificationsUnreadCountResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationsApiService {
    /**
     * unread_only and type default to null and are then left out of the query, so no filter
     * applies unless the caller sets one. Paging starts at page 1 with 50 per page.
     */
    @GET("notifications")
    suspend fun listNotifications(
        @Query("scope") scope: String = "account",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
        @Query("unread_only") unreadOnly: Boolean? = null,
        @Query("type") type: String? = null,
    ): NotificationsResponse

    @GET("notifications/unread-count")
    suspend fun unreadCount(
        @Query("scope") scope: String = "account",
    ): NotificationsUnreadCountResponse

    @PUT("notifications/{id}/read")
    suspend fun markRead(
        @Path("id") id: String,
    ): MarkNotificationReadResponse

    /**
     * The default body sends scope account, which matches the default scope of listNotifications
     * and unreadCount.
     */
    @PUT("notifications/read-all")
    suspend fun markAllRead(
        @Body body: MarkAllNotificationsReadRequest = MarkAllNotificationsReadRequest(scope = "account"),
    ): MarkAllNotificationsReadResponse
}
