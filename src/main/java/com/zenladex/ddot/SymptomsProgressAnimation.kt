/*
 * Animates one symptom pie slice to its target progress after a delay set by its index, so slices
 * launched together finish in sequence.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

private class SymptomsProgressAnimation(
    private val index: Int,
    private val progressMap: Map<SymptomsPieKind, Animatable<Float, AnimationVector1D>>,
    private val kind: SymptomsPieKind,
    private val state: SymptomsDashboardState
) {
    suspend fun run() {
        // Stagger each slice's animation by its position
        delay(index * 70L)
        // A kind with no Animatable in the map is skipped without error; otherwise the slice eases
        // to the computed target over 720 ms.
        progressMap[kind]?.animateTo(
            symptomsProgress(kind, state),
            tween(720, easing = FastOutSlowInEasing)
        )
    }
}
