/*
 * Shows one name from a list as a picker row with no subtitle, and clicking it passes that name
 * and both callbacks to commitCity.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CityListItem(
    items: List<String>,
    index: Int,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The index must be inside the bounds of items, or this lookup throws.
    val cityName = items[index]
    CityPickerRow(
        name = cityName,
        subtitle = null,
        onClick = { commitCity(cityName, onSelect, onDismiss) }
    )
}
