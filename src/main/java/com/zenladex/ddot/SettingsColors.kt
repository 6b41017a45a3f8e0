package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

/** The settings lists' colours: the hairline between rows, and the red of destructive actions. */
internal val SettingsDivider = Color(0xFFE0E0E0)
internal val SettingsRed = Color(0xFFE34234)
