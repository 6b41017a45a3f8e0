/*
 * Animates one urine pie slice: after a wait set by its index, the slice's Animatable from the map
 * eases toward the state's urineProgress value for that kind over 720 ms.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateUrinePie(
    index: Int,
    progressMap: Map<UrinePieKind, Animatable<Float, AnimationVector1D>>,
    kind: UrinePieKind,
    state: UrineDashboardState
) {
    // Stagger each slice's animation by its position.
    delay(index * 70L)
    // A kind with no entry in the map is skipped without error; for example, index 3 waits 210 ms
    // before easing.
    progressMap[kind]?.animateTo(
        targetValue = state.urineProgress(kind),
        animationSpec = tween(720, easing = FastOutSlowInEasing)
    )
}
