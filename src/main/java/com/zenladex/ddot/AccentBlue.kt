package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

/** The app's accent blue for links and text actions. */
internal val AccentBlue = Color(0xFF0A6BA3)
