package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

/**
 * The four band predicates match every non-NaN value exactly once, and NaN matches none.
 */
internal data class BmiScaleBand(
    val title: String,
    val rangeText: String,
    val color: Color,
    val contains: Function1<Double, Boolean>
)
