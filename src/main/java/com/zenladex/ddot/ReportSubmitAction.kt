/*
 * Click handler that reads the selected report reason only when clicked and passes that value to
 * onSubmit.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.DonorReportReason

internal class ReportSubmitAction(
    private val onSubmit: (DonorReportReason) -> Unit,
    private val selectedReason: MutableState<DonorReportReason>,
) : () -> Unit {
    override fun invoke() {
        val reason = selectedReason.value
        onSubmit(reason)
    }
}
