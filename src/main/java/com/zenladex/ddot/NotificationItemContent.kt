/*
 * Renders one row of a lazy notification list and handles its click. A click launches a coroutine
 * in the held scope. If the notification is unread, it is first marked read, and the returned copy
 * replaces the entry with the same id in the shared notifications state. The deep link is then
 * parsed and followed.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.models.NotificationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotificationItemContent(
    private val items: List<NotificationDto>,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val repository: NotificationsRepository,
    private val notifications: MutableState<List<NotificationDto>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so the lazy list's item count must match items.
        val notification = items[index]
        NotificationRow(
            dto = notification,
            onClick = {
                this.scope.launch {
                    // Unread notifications are marked read before following their deep link
                    if (!notification.isRead) {
                        // A failed markRead leaves the state unchanged and is not reported;
                        // navigation below still runs.
                        runCatching { repository.markRead(notification.id) }
                            .onSuccess { updated ->
                                notifications.value = notifications.value.map { item ->
                                    if (item.id == updated.id) updated else item
                                }
                            }
                    }
                    // A null result from parseRoute means no navigation takes place.
                    DeepLinkRouter.parseRoute(notification.route, notification.shareId)?.let { route ->
                        DeepLinkRouter.navigate(navController, route)
                    }
                }
            }
        )
    }
}
