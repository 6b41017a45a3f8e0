/*
 * Adapts WellnessSymptomsCard to a no-argument composable. The constructor fixes the state, the
 * loading flag and the add and open-details callbacks, and invoke forwards them with a full-width
 * modifier padded 20 dp on each side.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SymptomsWellnessCardContent(
    private val symptomsWellnessCardState: SymptomsWellnessCardState,
    private val isLoadingSymptomsWellness: Boolean,
    private val onAddSymptoms: () -> Unit,
    private val onOpenSymptomsDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Vertical padding is zero, so any gap above or below the card must come from the
        // enclosing layout.
        WellnessSymptomsCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = symptomsWellnessCardState,
            isLoading = isLoadingSymptomsWellness,
            onLog = onAddSymptoms,
            onOpenDetail = onOpenSymptomsDetails,
        )
    }
}
