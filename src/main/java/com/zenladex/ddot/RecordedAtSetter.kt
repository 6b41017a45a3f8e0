/*
 * A callback that stores a picked Calendar into the recordedAt state by replacing the held object.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class RecordedAtSetter(private val recordedAt: MutableState<Calendar>) : (Calendar) -> Unit {
    override fun invoke(value: Calendar) {
        recordedAt.value = value
    }
}
