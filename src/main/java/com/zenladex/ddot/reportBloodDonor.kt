/*
 * Sends a donor report through the repository, sets a banner that describes the outcome, then
 * clears reportDonor.
 */
package com.zenladex.ddot

import android.content.Context

import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.bloodDonorErrorCode
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorReportReason
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun reportBloodDonor(
    repository: BloodDonorRepository,
    donor: BloodDonorSearchResult,
    reason: DonorReportReason,
    context: Context,
    bannerMessage: MutableState<String?>,
    reportDonor: MutableState<BloodDonorSearchResult?>,
) {
    // onFailure rethrows cancellation, so the coroutine still stops; every other failure becomes a
    // banner.
    runCatching { repository.reportDonor(donor.donorId, reason) }
        .onSuccess {
            bannerMessage.value = context.getString(R.string.donors_banner_reported)
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            // A DONOR_ALREADY_REPORTED error code gets its own banner string; any other code, or
            // none, falls back to toDisplayMessage.
            bannerMessage.value = if (error.bloodDonorErrorCode() == "DONOR_ALREADY_REPORTED") {
                context.getString(R.string.donors_banner_already_reported)
            } else {
                error.toDisplayMessage()
            }
        }
    // Close the report dialog whatever the outcome
    reportDonor.value = null
}
