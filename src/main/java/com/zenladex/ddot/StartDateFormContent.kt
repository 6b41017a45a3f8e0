/*
 * Draws the start-date control of the medication form from a Calendar held in shared Compose
 * state, showing its date on a full-width button. Tapping it opens showMedicationDatePicker,
 * seeded with a copy of that Calendar and with no minimum date. The picked Calendar replaces the
 * state, which redraws the label.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Form card content: a button that shows the start date and opens a picker for it. */
internal class StartDateFormContent(
    private val context: Context,
    private val startCal: MutableState<Calendar>,
) {
    /**
     * The start date cannot be null, so unlike the end-date section this shows only one form, with
     * no clear action.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The Calendar is cloned so the picker gets its own object. The shared state changes only
        // through the callback's assignment.
        OutlinedButton(
            onClick = {
                showMedicationDatePicker(
                    context = context,
                    initialCal = startCal.value.clone() as Calendar,
                ) { cal ->
                    startCal.value = cal
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Icon(
                Icons.Default.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            // This reads startCal.value during composition, so each new pick reformats the label
            // with the same pattern the end-date section uses.
            Text(
                SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(
                    startCal.value.time,
                ),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
