/*
 * Shows the one-line bold label of the donor form's submit button. It reads "save changes" once an
 * owner profile is loaded and "become donor" while none exists.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile

@Composable
internal fun RowScope.BloodDonorButtonLabel(owner: MutableState<BloodDonorOwnerProfile?>) {
    // A long translation is cut to one line with an ellipsis so it stays inside the row.
    Text(
        text = if (owner.value != null) {
            stringResource(R.string.donors_save_changes)
        } else {
            stringResource(R.string.donors_become_donor)
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        fontWeight = FontWeight.Bold,
    )
}
