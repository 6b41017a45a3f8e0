package com.zenladex.ddot

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Groups the footer's padding, font sizes and divider sizing with one layout flag.
 */
private data class DialFooterMetrics(
    val horizontalPadding: Dp,
    val deviceFontSize: TextUnit,
    val labelFontSize: TextUnit,
    val valueFontSize: TextUnit,
    val dividerHorizontalPadding: Dp,
    val dividerHeight: Dp,
    val useStackedLayout: Boolean
)
