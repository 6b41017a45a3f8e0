/*
 * Sends a one-time code via AuthRepository while isLoading is true, then opens OTP verification or
 * stores a readable error.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun submitPhoneLogin(isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>, authRepository: AuthRepository, countryCode: String, phone: String, navController: NavHostController) {
    isLoading.value = true
    errorMessage.value = null
    runCatching { authRepository.sendOtp(countryCode, phone) }
        .onSuccess { navController.navigate("OTPVerification/$countryCode/$phone") }
        .onFailure { e -> errorMessage.value = e.toDisplayMessage() }
    isLoading.value = false
}
