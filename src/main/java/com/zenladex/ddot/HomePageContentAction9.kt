/*
 * No-op singleton callback: invoke returns immediately and touches no state.
 */
package com.zenladex.ddot

internal object HomePageContentAction9: () -> Unit {
    override fun invoke() {}
}
