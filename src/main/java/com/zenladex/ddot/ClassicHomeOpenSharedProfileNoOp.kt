/*
 * Takes a ShareDto and discards it, so calling it changes nothing.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

internal object ClassicHomeOpenSharedProfileNoOp : (ShareDto) -> Unit {
    override fun invoke(share: ShareDto) = Unit
}
