/*
 * Draws a white, centre-aligned top bar for detail screens, with a semi-bold title and a back
 * arrow that calls onBack when tapped. The title colour defaults to a dark tone and can be
 * overridden.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * CenterAlignedTopAppBar is an experimental Material 3 API, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreenTopAppBar(
    title: String,
    onBack: () -> Unit,
    titleContentColor: Color = Color(0xFF1A1C24)
) {
    // Window insets are zeroed, so the bar adds no status-bar padding of its own.
    CenterAlignedTopAppBar(
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back")
            }
        },
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.White,
            titleContentColor = titleContentColor
        )
    )
}
