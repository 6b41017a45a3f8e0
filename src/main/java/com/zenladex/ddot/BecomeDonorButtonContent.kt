/*
 * Draws a text button in a row whose click sets the shared showBecomeDonor flag through a
 * ShowBecomeDonorAction, while the caller supplies the label.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.BecomeDonorButtonContent(
    showBecomeDonor: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered without keys, so the click handler is created only once
    val onClick = remember { ShowBecomeDonorAction(showBecomeDonor) }
    // The action only sets the flag to true and never clears it.
    TextButton(
        onClick = onClick,
        content = content,
    )
}
