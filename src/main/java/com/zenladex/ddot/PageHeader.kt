package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale

/**
 * Thin wrapper: same layout as [HealthDashboardHeaderCard].
 * For new app surfaces, call [HealthDashboardHeaderCard] directly with a connect action.
 */
@Composable
fun PageHeader(
    userName: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    profilePhotoUrl: String? = null,
    sharedProfiles: List<HeaderSharedProfile> = emptyList(),
    onSharedProfileTap: ((HeaderSharedProfile) -> Unit)? = null,
    onNotificationClick: (() -> Unit)? = null,
    unreadNotificationCount: Int = 0,
) {
    // Only whether the unread count is above zero reaches the card. A chip tap maps back by id, so
    // with duplicate ids the first profile wins.
    HealthDashboardHeaderCard(
        userName = userName,
        subtitle = subtitle,
        modifier = modifier,
        profilePhotoUrl = profilePhotoUrl,
        additionalProfileChips = sharedProfiles.map { HeaderProfileChip(it.id, it.displayName, "") },
        onProfileSelect = { chip ->
            sharedProfiles.firstOrNull { it.id == chip.id }?.let { onSharedProfileTap?.invoke(it) }
        },
        onNotificationClick = onNotificationClick,
        hasUnreadNotifications = unreadNotificationCount > 0,
    )
}

internal fun String.toHeaderInitials(): String {
    val parts = trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // Empty or whitespace-only input gives "U".
    if (parts.isEmpty()) return "U"
    // Only the first two words count: "ada  mae lovelace" gives "AM".
    return parts.take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
        .ifBlank { "U" }
        .uppercase(Locale.US)
}
