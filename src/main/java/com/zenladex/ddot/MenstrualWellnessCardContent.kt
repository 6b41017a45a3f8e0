/*
 * Holds the menstrual wellness state, a loading flag and a single log callback, and on invoke
 * renders WellnessMenstrualCard with them at full width with 20 dp side padding.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MenstrualWellnessCardContent(
    private val menstrualWellnessCardState: MenstrualWellnessCardState,
    private val isLoadingMenstrualWellness: Boolean,
    private val onAddMenstrual: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No onOpenDetail is passed here, and onAddMenstrual becomes onLog.
        WellnessMenstrualCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = menstrualWellnessCardState,
            isLoading = isLoadingMenstrualWellness,
            onLog = onAddMenstrual,
        )
    }
}
