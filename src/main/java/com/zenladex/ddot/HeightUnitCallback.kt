/*
 * Stores each height unit the user chooses into the wrapped Compose state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class HeightUnitCallback(
    private val heightUnit: MutableState<HeightUnitUi>,
) : (HeightUnitUi) -> Unit {
    override fun invoke(value: HeightUnitUi) {
        heightUnit.value = value
    }
}
