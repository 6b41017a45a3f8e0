/*
 * Draws the sleep wellness fields inside a column: a ten-point sleep quality slider and a night
 * awakenings slider. Each slider reads and writes its own MutableIntState and is disabled while
 * isSaving is true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class SleepWellnessFormContent(
    private val sleepQuality: MutableIntState,
    private val isSaving: MutableState<Boolean>,
    private val nightAwakenings: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val sleepQualityLabel = stringResource(R.string.wellness_sleep_quality_label)
        // Each remember-wrapped setter keeps one callback across recompositions and holds the
        // state from the first composition.
        MoodTenPointSlider(
            sleepQualityLabel,
            sleepQuality.intValue,
            !isSaving.value,
            true,
            remember { { value: Int -> sleepQuality.intValue = value } },
        )
        Spacer(modifier = Modifier.height(20.dp))
        SleepWakeupsSlider(
            nightAwakenings.intValue,
            !isSaving.value,
            remember { { value: Int -> nightAwakenings.intValue = value } },
        )
    }
}
