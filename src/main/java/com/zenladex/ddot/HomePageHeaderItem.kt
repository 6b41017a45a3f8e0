/*
 * Lazy-list item that draws the page header. It shows the user's name, profile photo, shared
 * profiles and notification badge. It uses a fixed welcome subtitle and 20dp padding on every
 * side.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenladex.ddot.api.models.ShareDto

internal class HomePageHeaderItem(
    private val currentUserName: String,
    private val profilePhotoUrl: String,
    private val headerSharedProfiles: List<HeaderSharedProfile>,
    private val onNotificationClick: () -> Unit,
    private val unreadNotificationCount: Int,
    private val incomingShares: List<ShareDto>,
    private val onOpenSharedProfile: (ShareDto) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) = run {
        // Profile taps go through HomeSharedProfileTapHandler. It finds the incoming share whose
        // id equals the tapped profile's id and passes that share to onOpenSharedProfile. A tap
        // with no matching share does nothing.
        PageHeader(
            userName = currentUserName,
            subtitle = "Welcome back!",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            profilePhotoUrl = profilePhotoUrl, sharedProfiles = headerSharedProfiles,
            onSharedProfileTap = HomeSharedProfileTapHandler(incomingShares, onOpenSharedProfile),
            onNotificationClick = onNotificationClick, unreadNotificationCount = unreadNotificationCount
        )
    }
}
