/*
 * Handles a tap to call a blood donor, launched in the given coroutine scope. It marks the donor
 * as being called, asks the repository to reveal the contact, and opens the phone dialer with the
 * cleaned number. Failures become banner messages, and a donor reported as unavailable is also
 * removed from the shared results list.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.bloodDonorErrorCode
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BloodDonorCallAction(
    private val scope: CoroutineScope,
    private val donor: BloodDonorSearchResult,
    private val context: Context,
    private val repository: BloodDonorRepository,
    private val callingDonorId: MutableState<String?>,
    private val bannerMessage: MutableState<String?>,
    private val results: MutableState<List<BloodDonorSearchResult>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Set before any check so the UI can show this donor as busy; the finally block clears
            // it on every exit, including the early return.
            callingDonorId.value = donor.donorId
            try {
                if (!donor.contact.canCall) {
                    bannerMessage.value = context.getString(R.string.donors_banner_call_unavailable)
                    return@launch
                }
                // The contact is fetched only after the canCall check passes, and any error it
                // throws goes to the catch below.
                val contact = repository.revealContact(donor.donorId)
                // Keep only characters the dialer understands
                val digits = contact.phoneNumber.filter { it.isDigit() || it == '+' }
                // ACTION_DIAL opens the dialer with the number filled in, so "+1 (555) 010-2000"
                // becomes tel:+15550102000.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")))
            } catch (error: Throwable) {
                when (error.bloodDonorErrorCode()) {
                    "DONOR_NOT_AVAILABLE" -> {
                        bannerMessage.value = context.getString(R.string.donors_banner_donor_unavailable)
                        // The donor can no longer be contacted, so drop it from the list
                        results.value = results.value.filterNot { it.donorId == donor.donorId }
                    }
                    else -> bannerMessage.value = error.toDisplayMessage()
                }
            } finally {
                callingDonorId.value = null
            }
        }
    }
}
