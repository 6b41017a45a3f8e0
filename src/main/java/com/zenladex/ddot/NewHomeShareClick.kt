/*
 * A callback that takes a share, discards it and does nothing.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

private object NewHomeShareClick : (ShareDto) -> Unit {
    override fun invoke(it: ShareDto) = Unit
}
