package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Date

/** Keeps only the digits of typed text: "1a2" becomes "12". */
internal fun String.digitsOnly(): String = filter { it.isDigit() }

/** True when both dates fall on the same calendar day in the device's time zone. */
internal fun isSameDay(first: Date, second: Date): Boolean {
    val a = Calendar.getInstance().apply { time = first }
    val b = Calendar.getInstance().apply { time = second }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

/** The title above a log screen's list of entries. */
@Composable
internal fun AllLogsTitle(color: Color = Color(0xFF1A1C24)) {
    Text(
        text = stringResource(R.string.wellness_logs_all),
        modifier = Modifier.padding(horizontal = 18.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A log screen's error line; a null message shows an empty padded row. */
@Composable
internal fun ErrorBanner(validationError: String?) {
    Text(
        text = validationError.orEmpty(),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = Color(0xFFD13B2C),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}
