/*
 * Holds a toggle row's text, its checked flag and its change callback.
 */
package com.zenladex.ddot

internal data class ToggleRowState(
    val title: String,
    val subtitle: String,
    val checked: Boolean,
    val onCheckedChange: (Boolean) -> Unit
)
