/*
 * Wraps a String MutableState as a (String) -> Unit callback that replaces its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class MoodSelectedSetter(private val mood: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        mood.value = value
    }
}
