/*
 * Hides the withdraw confirmation, then asks the repository in the given scope to withdraw the
 * donor entry. On success it clears the owner profile, sets a withdrawn status message and calls
 * the dismiss callback. On failure it stores a display error instead.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WithdrawBloodDonorAction(
    private val scope: CoroutineScope,
    private val showWithdrawConfirm: MutableState<Boolean>,
    private val repository: BloodDonorRepository,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val owner: MutableState<BloodDonorOwnerProfile?>,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes at once, before the request finishes, so it stays hidden whatever the
        // outcome.
        showWithdrawConfirm.value = false
        scope.launch {
            // runCatching turns any exception thrown by withdraw into a failure result, so it is
            // handled by onFailure rather than escaping the coroutine.
            runCatching { repository.withdraw() }
                .onSuccess {
                    owner.value = null
                    statusMessage.value = context.getString(R.string.donors_status_withdrawn)
                    onDismiss()
                }
                .onFailure { errorMessage.value = it.toDisplayMessage() }
        }
    }
}
