/*
 * Adapts a share callback into a header chip click handler.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

internal class SharedProfileChipClick(
    private val onOpenSharedProfile: (ShareDto) -> Unit,
) : (HeaderProfileChip) -> Unit {
    override fun invoke(chip: HeaderProfileChip) {
        // A chip with a null share is ignored; otherwise its share is passed on.
        chip.share?.let(onOpenSharedProfile)
    }
}
