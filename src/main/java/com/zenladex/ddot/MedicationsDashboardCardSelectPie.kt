/*
 * Adapts a Compose `MutableState` into a `(MedicationPieKind) -> Unit` callback, so a pie-kind
 * selection overwrites the held kind.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class MedicationsDashboardCardSelectPie(
    private val selectedPie: MutableState<MedicationPieKind>,
) : (MedicationPieKind) -> Unit {
    override fun invoke(pieKind: MedicationPieKind) {
        // Readers of this state in composition are recomposed after the assignment.
        selectedPie.value = pieKind
    }
}
