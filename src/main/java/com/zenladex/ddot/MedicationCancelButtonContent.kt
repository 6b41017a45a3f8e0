package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Content of the cancel text button.
 */
internal val medicationCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.meds_cancel),
        color = AccentBlue
    )
}
