/*
 * Draws a back-arrow icon button that, when tapped, pops the back stack of the navigation
 * controller it was given.
 */
package com.zenladex.ddot

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class BackIconButton(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke() {
        // A new PopBackStackAction is created on each recomposition, which only forwards the tap
        // to popBackStack.
        IconButton(onClick = PopBackStackAction(navController)) {
            // The description gives screen readers a label for the text-free icon.
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
