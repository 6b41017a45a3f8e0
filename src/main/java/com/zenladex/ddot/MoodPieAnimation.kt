/*
 * Animates one mood pie toward the value moodProgress derives from the dashboard state, over 720
 * ms with FastOutSlowInEasing.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateMoodPie(
    index: Int,
    progress: Map<MoodPieKind, Animatable<Float, AnimationVector1D>>,
    kind: MoodPieKind,
    state: MoodDashboardState,
) {
    // Starts are staggered by 70 ms per index, so index 3 waits 210 ms; a kind with no Animatable
    // in the map is skipped.
    delay(index * 70L)
    progress[kind]?.animateTo(
        targetValue = moodProgress(kind, state),
        animationSpec = tween(durationMillis = 720, easing = FastOutSlowInEasing),
    )
}
