/*
 * Shows the name at index as a picker row subtitled with the donors_picker_india string, and
 * clicking it passes that name and both callbacks to commitCity.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.IndiaListItem(
    items: List<String>,
    index: Int,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The index must be inside the bounds of items, or this lookup throws.
    val cityName = items[index]
    CityPickerRow(
        name = cityName,
        subtitle = stringResource(R.string.donors_picker_india),
        onClick = { commitCity(cityName, onSelect, onDismiss) }
    )
}
