/*
 * Bundles four Compose colours into one file-private value with data-class equality.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

private data class WellnessChipContrast(
    val label: Color,
    val icon: Color,
    val iconBackdrop: Color,
    val border: Color,
)
