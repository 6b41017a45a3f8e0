/*
 * Renders every LanguageOption as a selectable row in a column, highlighting the one equal to the
 * shared selection and writing an option into that selection when its row is clicked.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LanguageOptionsContent(
    selectedLanguage: MutableState<LanguageOption>
) {
    // Each row's click lambda is remembered per option, so recomposition reuses it instead of
    // allocating a new one.
    LanguageOption.values().forEachIndexed { index, option ->
        SelectableRow(
            title = option.displayName,
            subtitle = option.subtitle,
            selected = option == selectedLanguage.value,
            onClick = remember(option) { { selectedLanguage.value = option } }
        )
        // Divider between rows, not after the last one
        if (index != LanguageOption.values().lastIndex) {
            HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
        }
    }
}
