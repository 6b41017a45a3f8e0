/*
 * A function object that writes each chosen pie kind into shared Compose state, so composables
 * reading it recompose.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class InsulinPieSelectedHandler(
    private val selectedPie: MutableState<InsulinPieKind>
) : (InsulinPieKind) -> Unit {
    override fun invoke(pie: InsulinPieKind) {
        selectedPie.value = pie
    }
}
