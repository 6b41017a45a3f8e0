/*
 * Draws the BMI scale card from the latest record's bmi, and passes null when there is no latest
 * record.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.BmiRecord

internal class BmiLogsScaleItem(private val latest: BmiRecord?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BmiScaleCard(bmi = latest?.bmi)
    }
}
