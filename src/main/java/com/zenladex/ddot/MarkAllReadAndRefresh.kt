/*
 * Marks every notification read through the repository, then reloads the list, with isMarkingAll
 * held true for the duration. If markAllRead throws, errorMessage gets the display message and no
 * refresh happens.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.models.NotificationDto
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun markAllReadAndRefresh(
    isMarkingAll: MutableState<Boolean>,
    repository: NotificationsRepository,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    notifications: MutableState<List<NotificationDto>>,
) {
    isMarkingAll.value = true
    runCatching { repository.markAllRead() }
        .onSuccess {
            refreshNotifications(
                scope = scope,
                isLoading = isLoading,
                errorMessage = errorMessage,
                repository = repository,
                notifications = notifications,
            )
        }
        .onFailure { e -> errorMessage.value = e.toDisplayMessage() }
    // Reached after a failed markAllRead too, because runCatching keeps that exception from
    // propagating.
    isMarkingAll.value = false
}
