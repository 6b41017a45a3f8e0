/*
 * Wraps the blood pressure card as a composable function object. Each invocation draws
 * BloodPressureCard at full width with 20dp horizontal padding. It reads recordedOn, systolic,
 * diastolic, pulse and trendValues from the held state, and forwards both callbacks unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeBloodPressureCardItem(
    private val bloodPressureCardState: HomeBloodPressureCardState,
    private val onEnterBp: () -> Unit,
    private val onOpenBpDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = run {
        BloodPressureCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            recordedOn = bloodPressureCardState.recordedOn,
            systolic = bloodPressureCardState.systolic,
            diastolic = bloodPressureCardState.diastolic,
            pulse = bloodPressureCardState.pulse,
            trendValues = bloodPressureCardState.trendValues,
            onEnterBp = onEnterBp,
            onOpenBpDetails = onOpenBpDetails,
        )
    }
}
