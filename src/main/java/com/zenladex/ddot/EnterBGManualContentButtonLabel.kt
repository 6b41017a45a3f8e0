package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Content of the save button in EnterBGManualContent: shows the saving or save
// label, with a smaller font size in the compact layout.
internal class EnterBGManualContentButtonLabel(
    private val isSaving: Boolean,
    private val isCompact: Boolean,
) {
    @Composable
    operator fun invoke(it: RowScope) {
        // While isSaving is true the label shows the saving text instead of save. Compact layouts
        // use 16sp instead of 18sp.
        Text(
            text = if (isSaving) stringResource(R.string.fingerstick_saving) else stringResource(R.string.fingerstick_save),
            color = Color.White,
            fontSize = if (isCompact) 16.sp else 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
