package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Form card content with the cravings choices.
internal fun CravingsSection(
    cravings: MutableState<String>,
    isSaving: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_mood_pie_cravings),
        options = CravingsOptions,
        selectedValue = cravings.value,
        enabled = !isSaving.value,
        onSelect = { cravings.value = it },
    )
}
