/*
 * Runs one sleep pie's progress animation after a delay that grows with its position, so the pies
 * start one after another. Index 3, for example, waits 210 ms and then animates over 720 ms.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateSleepPie(
    index: Int,
    progressMap: Map<SleepPieKind, Animatable<Float, AnimationVector1D>>,
    kind: SleepPieKind,
    state: SleepDashboardState,
) {
    // Stagger each pie's animation by its position.
    delay(index * 70L)
    // If the map has no entry for this kind, the safe call skips the animation.
    progressMap[kind]?.animateTo(
        targetValue = progressFor(kind, state),
        animationSpec = tween(durationMillis = 720, easing = FastOutSlowInEasing),
    )
}
