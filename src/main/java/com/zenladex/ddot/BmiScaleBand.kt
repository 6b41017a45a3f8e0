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

/** The four BMI classes, lowest first; each bound belongs to the class above it. */
internal val BmiScaleBands = listOf(
    BmiScaleBand("Underweight", "below 18.5", Color(0xFF387AEB), BmiScaleBandUnderweight),
    BmiScaleBand("Normal", "18.5 – 24.9", Color(0xFF1F9E61), BmiScaleBandNormal),
    BmiScaleBand("Overweight", "25 – 29.9", Color(0xFFF29E1F), BmiScaleBandOverweight),
    BmiScaleBand("Obese", "30 and above", Color(0xFFE63939), BmiScaleBandObese),
)

/** The class a BMI falls in; NaN falls in none. */
internal fun bmiScaleBandFor(bmi: Double): BmiScaleBand? = BmiScaleBands.firstOrNull { it.contains(bmi) }
