/*
 * Fills the remove-sensor confirm button's row with an 18dp spinner while submitting, and
 * otherwise with the orange remove-sensor label.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RemoveSensorConfirmButtonText(isSubmitting: Boolean) {
    // Only one child is shown at a time, so the spinner takes the label's place instead of sitting
    // beside it.
    if (isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        // One line with an ellipsis and no soft wrap keeps a long label from making the button
        // taller.
        Text(
            text = stringResource(R.string.profile_menu_remove_sensor),
            color = LogoutOrange,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
