/*
 * A one-argument callback that writes each string it receives into the shared draft state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class DraftSetter(
    private val draft: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) { draft.value = it }
}
