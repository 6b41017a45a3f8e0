/*
 * Click action that toggles the owner's live status through the repository inside a coroutine on
 * the given scope. It raises the saving flag, pauses a live profile or otherwise requests
 * availability, and stores the profile the repository returns. On success it sets a status
 * message; on failure it sets an error message instead. It then clears the saving flag.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetAvailabilityAction(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val repository: BloodDonorRepository,
    private val owner: MutableState<BloodDonorOwnerProfile?>,
    private val context: Context,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isSaving.value = true
            // Pauses a live profile, otherwise puts it live.
            runCatching {
                val current = owner.value
                if (current?.isAvailable == true) repository.pause() else repository.setAvailability(true)
            }
                .onSuccess {
                    owner.value = it
                    // The message follows the returned profile's state, not the action that was
                    // requested.
                    statusMessage.value = if (it.isAvailable) {
                        context.getString(R.string.donors_status_live)
                    } else {
                        context.getString(R.string.donors_status_paused)
                    }
                }
                .onFailure { errorMessage.value = it.toDisplayMessage() }
            // Reached after either outcome, so a failed call also clears the saving flag.
            isSaving.value = false
        }
    }
}
