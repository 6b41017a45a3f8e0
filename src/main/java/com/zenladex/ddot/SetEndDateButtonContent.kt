package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Content of the "set end date" outlined button.
 */
internal val setEndDateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.meds_set_end_date),
        fontWeight = FontWeight.Medium
    )
}
