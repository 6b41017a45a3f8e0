/*
 * Composable helpers that turn donor model values into display text through string resources.
 * Because they call stringResource, they can only run during composition.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.api.models.DonorReportReason

@Composable
fun localizeDonorReportReason(reason: DonorReportReason): String = when (reason) {
    DonorReportReason.INCORRECT_INFORMATION -> stringResource(R.string.donors_report_incorrect)
    DonorReportReason.NOT_A_DONOR -> stringResource(R.string.donors_report_not_a_donor)
    DonorReportReason.ABUSIVE_BEHAVIOR -> stringResource(R.string.donors_report_abusive)
    DonorReportReason.UNWANTED_CONTACT -> stringResource(R.string.donors_report_unwanted)
    DonorReportReason.PRIVACY_CONCERN -> stringResource(R.string.donors_report_privacy)
    DonorReportReason.OTHER -> stringResource(R.string.donors_report_other)
}

@Composable
fun localizeDonorBloodGroupLabel(group: DonorBloodGroup): String =
    if (group == DonorBloodGroup.UNKNOWN) stringResource(R.string.donors_unknown_group) else group.displayName

@Composable
fun localizeDonorLocationLine(line: String): String = when {
    // The match ignores case, so "nearby" or "NEARBY" is localized. Any other line passes through
    // as given.
    line.equals("Nearby", ignoreCase = true) -> stringResource(R.string.donors_mode_nearby)
    else -> line
}

@Composable
fun localizeDonorCount(count: Int): String = if (count == 1) {
    stringResource(R.string.donors_count_one)
} else {
    stringResource(R.string.donors_count_many, count)
}
