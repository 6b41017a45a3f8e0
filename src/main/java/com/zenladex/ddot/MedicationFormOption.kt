/*
 * Wraps one medication form as the string value used for the API.
 */
package com.zenladex.ddot

internal data class MedicationFormOption(
    val apiValue: String
)
