/*
 * Adds the page header to a lazy list as one keyed item and reads its subtitle from resources.
 * Shared-profile taps go through HeaderSharedProfileTapHandler, which looks up each tapped
 * profile's ShareDto in incomingShares before calling onOpenSharedProfile.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zenladex.ddot.api.models.ShareDto

/**
 * Adds the page header as a single keyed lazy-list item.
 */
internal fun LazyListScope.wellnessHeaderItem(
    userName: String,
    profilePhotoUrl: String?,
    headerSharedProfiles: List<HeaderSharedProfile>,
    onNotificationClick: () -> Unit,
    unreadNotificationCount: Int,
    incomingShares: List<ShareDto>,
    onOpenSharedProfile: (ShareDto) -> Unit
) {
    item(key = "header") {
        // stringResource is composable, so it has to be called inside the item content and not in
        // the LazyListScope builder.
        val subtitle = stringResource(R.string.wellness_header_subtitle)
        PageHeader(
            userName = userName,
            subtitle = subtitle,
            profilePhotoUrl = profilePhotoUrl,
            sharedProfiles = headerSharedProfiles,
            onSharedProfileTap = HeaderSharedProfileTapHandler(
                incomingShares = incomingShares,
                onOpenSharedProfile = onOpenSharedProfile
            ),
            onNotificationClick = onNotificationClick,
            unreadNotificationCount = unreadNotificationCount,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
