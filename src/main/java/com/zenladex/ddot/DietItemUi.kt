package com.zenladex.ddot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * UI state model for a single food item.
 */
internal class DietItemUi {
    /** Tells rows apart when one is removed. */
    val id: String = UUID.randomUUID().toString()

    /**
     * Each field is observable Compose state holding raw text; nothing here parses it.
     */
    var name by mutableStateOf("")
    var qty by mutableStateOf("")
    var calories by mutableStateOf("")
}
