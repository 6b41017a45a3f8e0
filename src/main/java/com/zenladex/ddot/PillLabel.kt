/*
 * Shows a text label for one intake time inside a row, normalizing the time string before
 * formatting it as a pill label.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PillLabel(hhmm: String)
{
    val h = MedicationIntakeSupport.normalizeHhMm(hhmm)
    Text(MedicationIntakeSupport.formatPillLabel(h))
}
