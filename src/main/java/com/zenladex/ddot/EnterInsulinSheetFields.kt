/*
 * Lays out the insulin-name entry inside a column: a text field, a gray caption, then suggestion
 * chips. The field and the chips both write to the same insulinName state, so typing and tapping a
 * chip change one value, and the chips read that value back to mark the matching suggestion as
 * selected. The isSaving flag is passed only to the chips, which are disabled while a save runs.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.EnterInsulinSheetFields(
    insulinName: MutableState<String>,
    isSaving: MutableState<Boolean>,
) {
    // remember keeps one FocusRequester across recompositions, so the field's focus link is not
    // rebuilt each time.
    val insulinFocusRequester = remember { FocusRequester() }
    MetricTextField(
        label = stringResource(R.string.insulin_name_placeholder),
        value = insulinName.value,
        // Typed names are capped at 200 characters
        onValueChange = { insulinName.value = it.take(200) },
        suffix = "",
        keyboardType = KeyboardType.Text,
        imeAction = ImeAction.Next,
        focusRequester = insulinFocusRequester,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(R.string.insulin_suggestions),
        color = Color.Gray,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(8.dp))
    // A chip tap stores the suggestion as is, without the 200-character cap applied to typed
    // input.
    InsulinNameSuggestionChips(
        suggestions = InsulinNameSuggestions,
        selectedName = insulinName.value,
        enabled = !isSaving.value,
        onSuggestionClick = { suggestion -> insulinName.value = suggestion },
    )
}
