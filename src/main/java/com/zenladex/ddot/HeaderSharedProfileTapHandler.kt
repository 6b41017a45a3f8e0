/*
 * Resolves a tapped header profile to its incoming share by id and opens that share.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

internal class HeaderSharedProfileTapHandler(
    private val incomingShares: List<ShareDto>,
    private val onOpenSharedProfile: (ShareDto) -> Unit
) : (HeaderSharedProfile) -> Unit {
    override fun invoke(tapped: HeaderSharedProfile) {
        // If ids repeat, the first match wins; if none match, the tap is ignored.
        val dto = incomingShares.firstOrNull { it.id == tapped.id }
        if (dto != null) onOpenSharedProfile(dto)
    }
}
