package com.zenladex.ddot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI state model for a single food item.
 */
internal class DietItemUi {
    /**
     * Each field is observable Compose state holding raw text; nothing here parses it.
     */
    var name by mutableStateOf("")
    var qty by mutableStateOf("")
    var calories by mutableStateOf("")
}
