/*
 * Gives each sleep pie kind an accent color and a two-stop gradient, written as ARGB Long values,
 * so charts of one kind share colors.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class SleepPieKind(val accent: Color, val gradient: List<Color>) {
    DURATION(Color(4284761528L), listOf(Color(4290286842L), Color(4283575981L))),
    QUALITY(Color(4281236213L), listOf(Color(4285774079L), Color(4280246763L))),
    WAKEUPS(Color(4287403166L), listOf(Color(4291284182L), Color(4285758090L))),
    DEEP(Color(4284037304L), listOf(Color(4288576242L), Color(4282852510L)));
}
