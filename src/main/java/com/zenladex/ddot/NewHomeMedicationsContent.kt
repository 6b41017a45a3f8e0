/*
 * Maps medications dashboard state, a loading flag and two callbacks onto the home medications
 * card when the instance is invoked from composition.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal class NewHomeMedicationsContent(
    private val medicationsDashboardState: MedicationsDashboardState,
    private val isLoadingMedications: Boolean,
    private val onAddMedicationFromHome: () -> Unit,
    private val onOpenMedications: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // onOpenMedications feeds both onViewAll and onTapTaken, so both actions reach one
        // handler.
        NewHomeMedicationsDashboardCard(
            dashboardState = medicationsDashboardState,
            isLoading = isLoadingMedications,
            onAdd = onAddMedicationFromHome,
            onViewAll = onOpenMedications,
            onTapTaken = onOpenMedications,
        )
    }
}
