/*
 * Holds the display values for one meal's glucose response, with before and peak readings that may
 * be absent.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color
import com.zenladex.ddot.api.models.GlucoseImpactClassification

data class MealImpactGlucoseUi(
    val isPending: Boolean,
    val classification: GlucoseImpactClassification,
    val label: String,
    val beforeMgdl: Int?,
    val peakMgdl: Int?,
    val accent: Color,
    val useGreenTail: Boolean
)
