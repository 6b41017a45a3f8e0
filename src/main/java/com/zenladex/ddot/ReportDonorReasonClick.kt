/*
 * Click handler that writes its fixed report reason into shared Compose state, so that reason
 * becomes the selected one.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.DonorReportReason

internal class ReportDonorReasonClick(
    private val reason: DonorReportReason,
    private val selectedReason: MutableState<DonorReportReason>,
) : () -> Unit {
    override fun invoke() {
        selectedReason.value = reason
    }
}
