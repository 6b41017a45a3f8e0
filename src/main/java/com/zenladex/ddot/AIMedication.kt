/*
 * Holds one medication entry; every field, dates included, is plain text.
 */
package com.zenladex.ddot

internal data class AIMedication(
    val name: String,
    val dose: String,
    val frequency: String,
    val startDate: String,
    val status: String,
    val sideEffects: String
)
