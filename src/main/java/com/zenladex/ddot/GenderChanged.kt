package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class GenderChanged(
    private val genderFemaleLabel: String,
    private val selectedGenderCode: MutableState<String>
) : (String) -> Unit {
    /**
     * Exact, case-sensitive match; a code is stored, never the label itself.
     */
    override fun invoke(value: String) {
        // Any label other than the female one maps to "MALE"
        selectedGenderCode.value = if (value == genderFemaleLabel) "FEMALE" else "MALE"
    }
}
