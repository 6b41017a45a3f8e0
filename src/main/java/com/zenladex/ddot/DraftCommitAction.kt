/*
 * A reusable no-argument callback that passes the draft's value at call time, not at construction,
 * plus both callbacks to commitCity.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class DraftCommitAction(
    private val draft: MutableState<String>,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() = commitCity(draft.value, onSelect, onDismiss)
}
