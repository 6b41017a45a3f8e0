/*
 * Names four symptom chart kinds, each with a fixed accent color and a two-color gradient list, so
 * drawing code can choose its colors from the kind alone.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class SymptomsPieKind(
    val accent: Color,
    val gradient: List<Color>
) {
    HEADACHE(
        accent = Color(0xFFE66B38),
        gradient = listOf(Color(0xFFFFB880), Color(0xFFE0522E))
    ),
    FATIGUE(
        accent = Color(0xFF8C6BE0),
        gradient = listOf(Color(0xFFC7ADF9), Color(0xFF6B47C7))
    ),
    PEAK(
        accent = Color(0xFFEB8512),
        gradient = listOf(Color(0xFFFFD166), Color(0xFFF06B1A))
    ),
    COMFORT(
        accent = Color(0xFF1F9E61),
        gradient = listOf(Color(0xFF8CE6B3), Color(0xFF148552))
    );
}
