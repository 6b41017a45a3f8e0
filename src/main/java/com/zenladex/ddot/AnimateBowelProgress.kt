/*
 * Waits a delay scaled by the pie's position, then animates that pie's Animatable toward the value
 * bowelProgress computes from the dashboard state, over 720 ms with fast-out-slow-in easing.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// Each pie starts its animation 70 ms after the previous one
internal suspend fun animateBowelProgress(
    kindIndex: Int,
    progressMap: Map<BowelPieKind, Animatable<Float, AnimationVector1D>>,
    kind: BowelPieKind,
    state: BowelDashboardState,
) {
    delay(kindIndex * 70L)
    // With kindIndex 3 this starts after 210 ms, and a kind missing from the map is skipped.
    progressMap[kind]?.animateTo(
        bowelProgress(kind, state),
        tween(720, easing = FastOutSlowInEasing),
    )
}
