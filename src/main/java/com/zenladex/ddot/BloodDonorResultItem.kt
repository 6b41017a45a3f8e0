/*
 * Renders one donor row in a lazy list and wires its call, block and report actions to state the
 * caller shares. Calling goes through BloodDonorCallAction. Blocking runs in the given coroutine
 * scope, removes the donor from results and sets the banner. Reporting only stores the donor in
 * reportDonor, which reportBloodDonor later sets back to null.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.toDisplayMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.BloodDonorResultItem(
    index: Int,
    items: List<BloodDonorSearchResult>,
    callingDonorId: MutableState<String?>,
    coroutineScope: CoroutineScope,
    context: Context,
    repository: BloodDonorRepository,
    bannerMessage: MutableState<String?>,
    results: MutableState<List<BloodDonorSearchResult>>,
    reportDonor: MutableState<BloodDonorSearchResult?>,
) {
    // index must lie within items, because items[index] throws for any other value.
    val donor = items[index]
    // isCalling is true when this donor's id equals callingDonorId; onReport is remembered per
    // donor, so the same lambda is kept until the donor changes.
    BloodDonorResultRow(
        donor = donor,
        isCalling = callingDonorId.value == donor.donorId,
        onCall = BloodDonorCallAction(
            scope = coroutineScope,
            donor = donor,
            context = context,
            repository = repository,
            callingDonorId = callingDonorId,
            bannerMessage = bannerMessage,
            results = results,
        ),
        onBlock = {
            coroutineScope.launch {
                // runCatching turns any exception from blockDonor into a banner message, so it is
                // not thrown out of the launched coroutine.
                runCatching { repository.blockDonor(donor.donorId) }
                    .onSuccess {
                        // Drop the blocked donor from the visible results
                        results.value = results.value.filterNot { it.donorId == donor.donorId }
                        bannerMessage.value =
                            context.getString(R.string.donors_banner_blocked)
                    }
                    .onFailure { bannerMessage.value = it.toDisplayMessage() }
            }
        },
        onReport = remember(donor) { { reportDonor.value = donor } },
    )
}
