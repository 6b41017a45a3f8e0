/*
 * Provides the shared pieces of the entry sheets: the LogEntrySheet frame, a date-and-time
 * formatter and the LogChoiceChips selector. The frame owns no state. The caller supplies the form
 * content, the error text and the save flags, and handles onCancel and onSave, while the frame
 * only decides how these are shown and whether Save can be tapped. The chips report a tap through
 * a per-option click lambda, so callers can replace the default, which calls onSelect.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val EntrySheetBg = Color(0xFFF2F5FA)
private val EntrySheetBlue = Color(0xFF0A6BA3)
private val ChipBorder = Color(0xFFE5E8EF)
private val ChipInk = Color(0xFF1A1C24)

/**
 * The frame the blood-pressure, exercise, diet and insulin sheets share with the BMI sheet: a
 * header with Cancel, the form, the error line and the save button, on a white scrolling sheet.
 * When embedded, the host supplies size and backdrop.
 */
@Composable
internal fun LogEntrySheet(
    title: String,
    onCancel: () -> Unit,
    isSaving: Boolean,
    errorMessage: String?,
    onSave: () -> Unit,
    embeddedInModal: Boolean,
    modifier: Modifier = Modifier,
    isEditing: Boolean = false,
    canSave: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When embedded, the host's modifier is used as given. Otherwise the sheet fills the screen
    // over the page background.
    val sheetModifier = if (embeddedInModal) modifier else modifier.fillMaxSize().background(EntrySheetBg)
    // The white rounded background comes before verticalScroll, so it stays in place while the
    // content scrolls. The paddings come after it and so scroll with the content.
    Column(
        modifier = sheetModifier
            .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp)
    ) {
        // Cancel in the header calls onCancel directly, with no check on unsaved input.
        IosSheetHeader(title, stringResource(R.string.wellness_cancel), onCancel)
        Spacer(modifier = Modifier.height(18.dp))
        content()
        Spacer(modifier = Modifier.height(20.dp))
        // A null, empty or whitespace-only message hides the error line completely.
        if (!errorMessage.isNullOrBlank()) {
            Text(errorMessage, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), color = Color(0xFFD13B2C), fontSize = 14.sp)
        }
        // Save is disabled while saving as well as when canSave is false, which blocks a second
        // tap before the first save ends. Both states use the faded blue.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = canSave && !isSaving,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = EntrySheetBlue,
                disabledContainerColor = EntrySheetBlue.copy(alpha = 0.45f)
            )
        ) {
            // The label is picked from both flags.
            Text(localizeWellnessSaveLabel(isSaving, isEditing), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The sheets' date-and-time label, e.g. "5 Mar 2025, 9:30 AM". */
internal fun formatEntryDateTime(calendar: Calendar): String =
    SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(calendar.time)

/** A wrapping row of choice chips; the selected one is filled. A tap runs onClickFor(option). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> LogChoiceChips(
    options: List<T>,
    label: @Composable (T) -> String,
    isSelected: (T) -> Boolean,
    enabled: Boolean,
    onSelect: (T) -> Unit,
    onClickFor: (T) -> () -> Unit = { option -> { onSelect(option) } },
) {
    // The chips wrap onto new lines, with 8 dp between chips both across and down.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection is asked of each option separately, so more than one chip can look selected if
        // the predicate allows it.
        options.forEach { option ->
            val selected = isSelected(option)
            // RoundedCornerShape(50) is 50 percent, which gives a pill. Clipping first keeps the
            // background and the touch ripple inside it. When enabled is false, taps are ignored
            // but the selection is still drawn.
            Text(
                text = label(option),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) EntrySheetBlue else Color.White)
                    .border(1.dp, if (selected) EntrySheetBlue else ChipBorder, RoundedCornerShape(50))
                    .clickable(enabled = enabled, onClick = onClickFor(option))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (selected) Color.White else ChipInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
