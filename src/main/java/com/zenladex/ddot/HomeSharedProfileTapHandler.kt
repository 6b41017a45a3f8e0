package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

/** Opens the incoming share whose id matches the tapped header profile, if any. */
internal class HomeSharedProfileTapHandler(
    private val incomingShares: List<ShareDto>,
    private val onOpenSharedProfile: (ShareDto) -> Unit,
) : (HeaderSharedProfile) -> Unit {
    override fun invoke(tapped: HeaderSharedProfile) {
        // No match means no call; among duplicate ids only the first share is passed.
        incomingShares.firstOrNull { it.id == tapped.id }?.let(onOpenSharedProfile)
    }
}
