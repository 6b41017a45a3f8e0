/*
 * Saves the profile through AuthRepository, flagging isSubmitting meanwhile, then navigates to
 * UserAgreementAcceptance or stores a readable error message.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun submitPersonalDetails(isSubmitting: MutableState<Boolean>, errorMessage: MutableState<String?>, authRepository: AuthRepository, name: String, dateOfBirth: String?, gender: String?, navController: NavHostController) {
    isSubmitting.value = true
    errorMessage.value = null
    runCatching { authRepository.upsertProfile(name, dateOfBirth, gender) }
        .onSuccess {
            navController.navigate("UserAgreementAcceptance") {
                // inclusive = false pops only routes above PersonalDetails, so that screen stays
                // on the back stack under the next one.
                popUpTo("PersonalDetails") { inclusive = false }
            }
        }.onFailure { e ->
            errorMessage.value = e.toDisplayMessage()
        }
    isSubmitting.value = false
}
