/*
 * Writes null into the shared quick-sheet state; calling it again changes nothing.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ClearUrineQuickSheet(
    private val activeQuickSheet: MutableState<HomeQuickSheet?>
): () -> Unit {
    override fun invoke() { activeQuickSheet.value = null }
}
