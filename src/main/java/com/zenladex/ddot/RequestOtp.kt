/*
 * Sends an OTP for the given country code and phone number, clearing the previous error first and
 * setting a display message on failure.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.toDisplayMessage

internal suspend fun requestOtp(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    authRepository: AuthRepository,
    countryCode: String,
    phoneNumber: String
) {
    isLoading.value = true
    errorMessage.value = null
    runCatching { authRepository.sendOtp(countryCode, phoneNumber) }
        .fold(
            onSuccess = {},
            onFailure = { err -> errorMessage.value = err.toDisplayMessage() }
        )
    // Reached on both success and failure, because runCatching catches the exception.
    isLoading.value = false
}
