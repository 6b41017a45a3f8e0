package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Row offering the typed draft itself as a pincode search.
@Composable
internal fun LazyItemScope.PincodeSearchItem(
    trimmedDraft: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) = CityPickerRow(
    name = trimmedDraft,
    subtitle = stringResource(R.string.donors_picker_search_pincode),
    onClick = { commitCity(trimmedDraft, onSelect, onDismiss) }
)
