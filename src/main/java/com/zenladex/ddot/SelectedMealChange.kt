/*
 * Writes each received meal string into the selected meal state unchanged.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SelectedMealChange(private val selectedMeal: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        selectedMeal.value = it
    }
}
