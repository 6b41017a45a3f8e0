/*
 * Validates and submits the blood donor form as a click handler. Calling it launches a coroutine
 * in the given scope. The coroutine checks the city and, for a first registration, consent, then
 * updates the existing profile or creates one through the repository. All inputs and outputs are
 * shared MutableState values: they are read when the coroutine runs and written back so the
 * composing UI follows progress. isSaving is set around the repository call. Success replaces the
 * owner, sets a saved status and calls onDismiss. Failure sets either the module-disabled flag or
 * an error message.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.isBloodDonorModuleDisabled
import com.zenladex.ddot.api.models.BloodDonorConsentContent
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a click lambda is expected.
 */
internal class BloodDonorSaveAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val city: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val owner: MutableState<BloodDonorOwnerProfile?>,
    private val acceptedConsent: MutableState<Boolean>,
    private val consent: MutableState<BloodDonorConsentContent?>,
    private val isSaving: MutableState<Boolean>,
    private val repository: BloodDonorRepository,
    private val selectedGroup: MutableState<DonorBloodGroup>,
    private val stateText: MutableState<String>,
    private val pincode: MutableState<String>,
    private val sharePhone: MutableState<Boolean>,
    private val isAvailable: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val statusMessage: MutableState<String?>,
    private val isModuleDisabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        launchSave()
    }

    private fun launchSave() {
        scope.launch {
            // A city made only of spaces fails here and ends the attempt before isSaving changes.
            if (city.value.trim().isBlank()) {
                errorMessage.value = context.getString(R.string.donors_error_enter_your_city)
                return@launch
            }
            // Consent checks apply only while no owner profile exists, that is, on first
            // registration.
            if (owner.value == null && !acceptedConsent.value) {
                errorMessage.value = context.getString(R.string.donors_error_accept_consent)
                return@launch
            }
            // Even with the box ticked, creation is blocked until a consent version has loaded,
            // because upsertMe must send it.
            if (owner.value == null && consent.value?.version == null) {
                errorMessage.value = context.getString(R.string.donors_error_accept_consent)
                return@launch
            }
            isSaving.value = true
            // Clears any earlier message before the request starts.
            errorMessage.value = null
            // Any exception thrown by the repository becomes a failure result handled below.
            val result = runCatching {
                // Reading owner once picks update or create for this whole attempt.
                val current = owner.value
                if (current != null) {
                    repository.updateMe(
                        current,
                        selectedGroup.value,
                        city.value.trim(),
                        stateText.value.trim(),
                        pincode.value.trim(),
                        sharePhone.value,
                        isAvailable.value,
                    )
                } else {
                    repository.upsertMe(
                        selectedGroup.value,
                        city.value.trim(),
                        stateText.value.trim(),
                        pincode.value.trim(),
                        sharePhone.value,
                        isAvailable.value,
                        consent.value?.version
                            ?: error("Consent missing"),
                    )
                }
            }
            // The returned profile replaces owner, so a later save takes the update path.
            result.onSuccess { updated ->
                owner.value = updated
                statusMessage.value = context.getString(R.string.donors_status_saved)
                onDismiss()
            }.onFailure { err ->
                if (err.isBloodDonorModuleDisabled()) {
                    isModuleDisabled.value = true
                } else {
                    errorMessage.value = err.toDisplayMessage()
                }
            }
            // Runs after either outcome, so the saving indicator always resets; on success this
            // happens after onDismiss.
            isSaving.value = false
        }
    }
}
