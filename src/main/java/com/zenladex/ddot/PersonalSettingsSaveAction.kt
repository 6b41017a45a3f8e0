/*
 * Saves the personal settings. Invoking it launches a coroutine that sends the current field
 * states to the profile upsert, then pops back a screen on success or shows an error message on
 * failure. Because the class is a () -> Unit, an instance can be passed directly as a click
 * handler.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PersonalSettingsSaveAction(
    private val scope: CoroutineScope,
    private val isSavingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val authRepository: AuthRepository,
    private val fullNameState: MutableState<String>,
    private val dobState: MutableState<String>,
    private val selectedGenderCodeState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val photoUrlState: MutableState<String?>,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The saving flag is set before the call and cleared after either outcome, because
            // runCatching keeps a failure from skipping the reset.
            isSavingState.value = true
            // Clearing the message first keeps an error from an earlier attempt from showing
            // during a retry.
            errorMessageState.value = null
            runCatching {
                // Blank optional fields are sent as null.
                authRepository.upsertProfile(
                    fullNameState.value,
                    dobState.value.ifBlank {
                        // A blank value becomes null, so "" or "   " is sent as null.
                        null
                    },
                    selectedGenderCodeState.value,
                    cityState.value.ifBlank {
                        null
                    },
                    photoUrlState.value?.ifBlank {
                        // A null photo URL stays null, and a blank one also becomes null.
                        null
                    }
                )
            }
                .onSuccess {
                    // The screen is left only after the save succeeds.
                    navController.popBackStack()
                }
                .onFailure {
                    errorMessageState.value = it.toDisplayMessage()
                }
            isSavingState.value = false
        }
    }
}
