/*
 * Holds display text and rows for the home diet card, defaulting to the empty state.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeDietCardState(
    val totalCaloriesText: String = "No meals logged",
    val items: List<Triple<ImageVector, String, String>> = emptyList()
)
