/*
 * Gives each of the four recovery pie categories an accent colour and a two-colour gradient list
 * that drawing code can look up by kind.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class RecoveryPieKind(
    val accent: Color,
    val gradient: List<Color>,
) {
    WORK(Color(0xFF2E7AF5), listOf(Color(0xFF73B8FF), Color(0xFF1F61EB))),
    SITTING(Color(0xFF8C94A3), listOf(Color(0xFFC7CCD6), Color(0xFF737A8A))),
    WATER(Color(0xFF1FADEB), listOf(Color(0xFF73E0FF), Color(0xFF1585E0))),
    MENTAL(Color(0xFFF58C24), listOf(Color(0xFFFFD166), Color(0xFFF06B1A))),
}
