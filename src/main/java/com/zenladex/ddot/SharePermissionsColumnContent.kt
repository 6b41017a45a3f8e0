/*
 * Draws thirteen labelled permission toggles stacked top to bottom, and each one reads its checked
 * value from one property of permissions. The composable keeps no state of its own: a toggle
 * change calls copy() on the current SharePermissionsUi with only that one property replaced and
 * passes the result to onPermissionsChange. The caller must store that value and supply it back as
 * permissions, otherwise the toggle keeps showing the old value.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver limits calls to inside a Column's content, and the nested Column below
 * becomes one child of that parent.
 */
@Composable
fun ColumnScope.SharePermissionsColumnContent(
    permissions: SharePermissionsUi,
    onPermissionsChange: (SharePermissionsUi) -> Unit
) {
    // Adds 8 dp of padding above and below the toggle list, with the toggles aligned to the top
    // and start.
    Column(
        modifier =
            Modifier
                .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each lambda captures the permissions from this composition, so every change is built on
        // the value last passed in rather than on an update the caller has not applied yet.
        SharePermissionToggle(
            label = "Glucose readings",
            checked = permissions.glucoseReadings,
            onCheckedChange = { onPermissionsChange(permissions.copy(glucoseReadings = it)) }
        )
        SharePermissionToggle(
            label = "Glucose trends",
            checked = permissions.glucoseTrends,
            onCheckedChange = { onPermissionsChange(permissions.copy(glucoseTrends = it)) }
        )
        SharePermissionToggle(
            label = "Glucose summary",
            checked = permissions.glucoseSummary,
            onCheckedChange = { onPermissionsChange(permissions.copy(glucoseSummary = it)) }
        )
        SharePermissionToggle(
            label = "HbA1c",
            checked = permissions.hba1c,
            onCheckedChange = { onPermissionsChange(permissions.copy(hba1c = it)) }
        )
        SharePermissionToggle(
            label = "Time in range",
            checked = permissions.timeInRange,
            onCheckedChange = { onPermissionsChange(permissions.copy(timeInRange = it)) }
        )
        SharePermissionToggle(
            label = "BMI",
            checked = permissions.bmi,
            onCheckedChange = { onPermissionsChange(permissions.copy(bmi = it)) }
        )
        SharePermissionToggle(
            label = "Blood pressure",
            checked = permissions.bloodPressure,
            onCheckedChange = { onPermissionsChange(permissions.copy(bloodPressure = it)) }
        )
        SharePermissionToggle(
            label = "Steps",
            checked = permissions.steps,
            onCheckedChange = { onPermissionsChange(permissions.copy(steps = it)) }
        )
        SharePermissionToggle(
            label = "Diet logs",
            checked = permissions.dietLogs,
            onCheckedChange = { onPermissionsChange(permissions.copy(dietLogs = it)) }
        )
        SharePermissionToggle(
            label = "Exercise logs",
            checked = permissions.exerciseLogs,
            onCheckedChange = { onPermissionsChange(permissions.copy(exerciseLogs = it)) }
        )
        SharePermissionToggle(
            label = "Sensor status",
            checked = permissions.sensorStatus,
            onCheckedChange = { onPermissionsChange(permissions.copy(sensorStatus = it)) }
        )
        // Same single-property copy as the other toggles, only spread over several lines.
        SharePermissionToggle(
            label = "Active sensor summary",
            checked = permissions.activeSensorSummary,
            onCheckedChange = {
                onPermissionsChange(
                    permissions.copy(
                        activeSensorSummary = it
                    )
                )
            }
        )
        // For example, switching this off sends a copy with medicalRecords = false and the other
        // twelve properties unchanged.
        SharePermissionToggle(
            label = "Medical records",
            checked = permissions.medicalRecords,
            onCheckedChange = { onPermissionsChange(permissions.copy(medicalRecords = it)) }
        )
    }
}
