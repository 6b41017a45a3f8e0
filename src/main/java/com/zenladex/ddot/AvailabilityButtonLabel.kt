/*
 * Composable label that reads the shared owner profile on every recomposition and picks its text
 * from it. When the owner is currently available it shows the pause text, otherwise the go-live
 * text, on a single line that is ellipsized when too long.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile

internal class AvailabilityButtonLabel(
    private val owner: MutableState<BloodDonorOwnerProfile?>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val current = owner.value
        Text(
            text = when {
                // A null profile and an unavailable profile both fall through to the go-live text.
                current?.isAvailable == true -> stringResource(R.string.donors_pause_availability)
                else -> stringResource(R.string.donors_go_live)
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
