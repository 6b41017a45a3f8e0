/*
 * Staggers the recovery pie animations: the pie at delayIndex waits delayIndex × 70 ms (index 3
 * waits 210 ms), then animates over 720 ms toward the target that recoveryProgress derives from
 * the state.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateRecoveryPie(
    delayIndex: Int,
    progressMap: Map<RecoveryPieKind, Animatable<Float, AnimationVector1D>>,
    kind: RecoveryPieKind,
    state: RecoveryDayDashboardState,
) {
    delay(delayIndex * 70L)
    // A kind missing from progressMap is skipped after its delay.
    val animatable = progressMap[kind] ?: return
    val target = recoveryProgress(kind, state)
    animatable.animateTo(
        target,
        tween(durationMillis = 720, easing = FastOutSlowInEasing),
    )
}
