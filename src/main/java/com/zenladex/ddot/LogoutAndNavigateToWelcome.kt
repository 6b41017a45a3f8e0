/*
 * Logs out through the repository, then opens the Welcome route.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

import com.zenladex.ddot.api.AuthRepository

internal suspend fun logoutAndNavigateToWelcome(authRepository: AuthRepository, navController: NavHostController) {
    authRepository.logout()
    navController.navigate("Welcome") {
        // Inclusive also pops Home, so Back cannot return to it.
        popUpTo("Home") { inclusive = true }
    }
}
