package com.zenladex.ddot

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Collector for the centered ruler index in GlucoseRuler.
// Maps the index to a glucose value and reports it only when the value changed.
internal class GlucoseRulerValueCollector(
    private val valueState: State<kotlin.Int>,
    private val onValueChangeState: State<Function1<kotlin.Int, kotlin.Unit>>,
): FlowCollector<kotlin.Int> {
    override suspend fun emit(value: kotlin.Int): kotlin.Unit {
        // Index 0 is 20; clamp to the ruler range 20..600
        val newValue = (value + 20).coerceIn(20,600)
        // Scroll emissions that map to the current value trigger no callback. The callback is read
        // from State at call time, so the latest lambda runs.
        if (newValue != valueState.value) {
            onValueChangeState.value.invoke(newValue)
        }
    }
}
