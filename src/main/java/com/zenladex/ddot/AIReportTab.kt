/*
 * Lists the report's tabs, each with a display label and Material icon; declaration order fixes
 * each constant's ordinal and the order that entries or values() return.
 */
package com.zenladex.ddot

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class AIReportTab(
    val label: String,
    val icon: ImageVector
) {
    Timeline("Timeline", Icons.Default.History),
    Summary("Summary", Icons.Default.NoteAlt),
    /**
     * The label can differ from the constant name, as here where Overview shows as "Case
     * Overview".
     */
    Overview("Case Overview", Icons.Default.Description),
    ClinicalData("Clinical Data", Icons.Default.LocalHospital),
    MissingInfo("Missing Info", Icons.Default.Warning),
    Notes("Notes", Icons.Default.FolderCopy)
}
