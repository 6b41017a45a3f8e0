/*
 * Renders the home header card from the user name, photo URL, incoming shares and unread count
 * passed in at construction. The count becomes a yes-or-no unread flag, and the share callback is
 * adapted to the card's chip-selection callback.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.api.models.ShareDto

private class NewHomeHeaderCardContent(
    private val unreadNotificationCount: Int,
    private val currentUserName: String,
    private val profilePhotoUrl: String,
    private val incomingShares: List<ShareDto>,
    private val onNotificationClick: () -> Unit,
    private val onOpenSharedProfile: (ShareDto) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        HealthDashboardHeaderCard(
            userName = currentUserName,
            modifier = Modifier.fillMaxWidth(),
            profilePhotoUrl = profilePhotoUrl,
            sharedProfiles = incomingShares,
            hasUnreadNotifications = unreadNotificationCount > 0,
            onNotificationClick = onNotificationClick,
            onProfileSelect = remember(onOpenSharedProfile) { SharedProfileChipClick(onOpenSharedProfile) },
        )
    }
}
