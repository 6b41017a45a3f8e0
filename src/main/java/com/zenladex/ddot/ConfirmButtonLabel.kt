/*
 * Shows the confirm button's label in white semibold text, and the text changes while a submission
 * is running.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.ConfirmButtonLabel(
    isSubmitting: Boolean,
) {
    // While isSubmitting is true the saving string is shown; otherwise the mark-taken string is
    // shown.
    val s = if (isSubmitting) stringResource(R.string.meds_saving) else stringResource(R.string.meds_mark_taken)
    Text(
        s,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
    )
}
