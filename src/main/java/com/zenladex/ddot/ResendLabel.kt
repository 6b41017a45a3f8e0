/*
 * Shows the resend text in bold 16sp HeaderBlue inside a row, switching to the sending string
 * while isLoading is true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ResendLabel(isLoading: Boolean) {
    Text(
        text = if (isLoading) stringResource(R.string.action_sending) else stringResource(R.string.auth_resend_otp),
        color = HeaderBlue,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}
