/*
 * Draws an icon button that pops the navigation back stack when clicked and shows the caller's
 * icon content.
 */
package com.zenladex.ddot

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun NavigationIconContent(
    navController: NavHostController,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = NavigateBackAction(navController),
        content = content,
    )
}
