/*
 * Turns medical record categories into localized labels read from Android string resources, either
 * straight from the enum or from a raw API string that is first converted with fromApiValue. Both
 * functions are composable, so they can only be called during composition.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zenladex.ddot.data.MedicalRecordCategory

/** Maps medical record categories to localized labels for Reports UI. */
@Composable
fun localizeMedicalRecordCategory(category: MedicalRecordCategory): String = when (category) {
    MedicalRecordCategory.Lab -> stringResource(R.string.reports_category_lab)
    MedicalRecordCategory.Doctor -> stringResource(R.string.reports_category_doctor)
    MedicalRecordCategory.Prescription -> stringResource(R.string.reports_category_prescription)
    MedicalRecordCategory.Other -> stringResource(R.string.reports_category_other)
}

/**
 * Delegates to the enum mapping above, so the label chosen for a raw string depends entirely on
 * what fromApiValue returns for it.
 */
@Composable
fun localizeMedicalRecordCategoryApi(raw: String): String =
    localizeMedicalRecordCategory(MedicalRecordCategory.fromApiValue(raw))
