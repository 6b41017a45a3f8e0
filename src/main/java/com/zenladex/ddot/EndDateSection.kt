/*
 * Draws the end-date part of the medication form from a nullable Calendar held in shared Compose
 * state. When that state is null, it offers a button to pick a date. Otherwise it shows the chosen
 * date on a button that reopens the picker, plus a text link that clears it. Both pickers go
 * through showMedicationDatePicker with the same lower bound, startDateMinForEnd, and write their
 * result back into endCal. The start Calendar state is only read, as the seed for the first pick.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Form card content for the optional end date: pick it, show it, or clear it. */
internal class EndDateSection(
    private val endCal: MutableState<Calendar?>,
    private val context: Context,
    private val startDateMinForEnd: Long,
    private val startCal: MutableState<Calendar>,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading endCal.value here subscribes this composition to it, so picking or clearing a
        // date redraws the section in the other branch.
        val ec = endCal.value
        if (ec == null) {
            // With no end date yet, the picker opens on the start date. It gets a clone, so it
            // works on its own Calendar object rather than the one held in startCal.
            OutlinedButton(
                onClick = {
                    showMedicationDatePicker(
                        context = context,
                        initialCal = startCal.value.clone() as Calendar,
                        minDateMillis = startDateMinForEnd,
                    ) { cal ->
                        endCal.value = cal
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                // This branch shows a label only, with no icon, unlike the branch that has a date.
                Text(
                    stringResource(R.string.meds_add_end_date),
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            // This picker is seeded with the current end Calendar itself, not a copy, and uses the
            // same lower bound as the first pick.
            OutlinedButton(
                onClick = {
                    showMedicationDatePicker(
                        context = context,
                        initialCal = ec,
                        minDateMillis = startDateMinForEnd,
                    ) { cal ->
                        endCal.value = cal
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
                // The pattern gives an abbreviated weekday, an abbreviated month, the day and a
                // four-digit year, with names in the device's default locale.
                Text(
                    SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(ec.time),
                    fontWeight = FontWeight.Medium,
                )
            }
            // The clear link sits below the date button, so the date is shown in both places only
            // while an end date exists.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.meds_clear_end_date),
                modifier = Modifier
                    .clickable {
                        // Setting null returns the section to the add-end-date button on the next
                        // recomposition.
                        endCal.value = null
                    }
                    .padding(vertical = 4.dp),
                color = AccentBlue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
