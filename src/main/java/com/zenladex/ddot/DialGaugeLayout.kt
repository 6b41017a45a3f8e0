package com.zenladex.ddot

import androidx.compose.ui.unit.Dp

/**
 * Pairs the gauge's overall size with its hub size, both in Dp.
 */
private data class DialGaugeLayout(
    val gaugeSize: Dp,
    val hubSize: Dp
)
