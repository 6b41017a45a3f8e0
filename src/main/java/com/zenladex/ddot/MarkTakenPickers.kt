package com.zenladex.ddot

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import java.util.Calendar

/** Picks the day of a dose's taken time; the time of day stays. */
internal fun showMarkDatePicker(context: Context, current: Calendar, onChange: (Calendar) -> Unit) {
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            onChange((current.clone() as Calendar).apply { set(year, month, dayOfMonth) })
        },
        current.get(Calendar.YEAR),
        current.get(Calendar.MONTH),
        current.get(Calendar.DAY_OF_MONTH),
    ).show()
}

/** Picks the time of day of a dose's taken time; the day stays. */
internal fun showMarkTimePicker(context: Context, current: Calendar, onChange: (Calendar) -> Unit) {
    TimePickerDialog(
        context,
        { _, hour, minute ->
            onChange((current.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            })
        },
        current.get(Calendar.HOUR_OF_DAY),
        current.get(Calendar.MINUTE),
        false,
    ).show()
}
