/*
 * Verifies a code through the repository, setting the shared loading and error states around the
 * call, then navigates based on whether the result marks a new user.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun verifyOtpAndNavigate(
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    authRepository: AuthRepository,
    countryCode: String,
    phoneNumber: String,
    otp: String,
    navController: NavHostController,
) {
    isLoadingState.value = true
    errorMessageState.value = null
    // Any exception thrown by verifyOtp becomes a display message, and loading is reset on both
    // paths.
    runCatching {
        authRepository.verifyOtp(countryCode, phoneNumber, otp)
    }.onSuccess { result ->
        if (result.isNewUser == true) {
            navController.navigate("PersonalDetails") {
                popUpTo("PhoneLogin") { inclusive = false }
            }
        } else {
            authRepository.markWelcomeCompleted()
            navController.navigate("Home") {
                popUpTo("Welcome") { inclusive = true }
            }
        }
    }.onFailure { throwable ->
        errorMessageState.value = throwable.toDisplayMessage()
    }
    isLoadingState.value = false
}
