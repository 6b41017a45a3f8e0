/*
 * Lists donor blood groups, each pairing the uppercase string used in API data with a short
 * display label, and converts loosely formatted strings back into constants.
 */
package com.zenladex.ddot.api.models

enum class DonorBloodGroup(
    val apiValue: String,
    val displayName: String,
) {
    A_POSITIVE("A_POSITIVE", "A+"),
    A_NEGATIVE("A_NEGATIVE", "A-"),
    B_POSITIVE("B_POSITIVE", "B+"),
    B_NEGATIVE("B_NEGATIVE", "B-"),
    AB_POSITIVE("AB_POSITIVE", "AB+"),
    AB_NEGATIVE("AB_NEGATIVE", "AB-"),
    O_POSITIVE("O_POSITIVE", "O+"),
    O_NEGATIVE("O_NEGATIVE", "O-"),
    UNKNOWN("UNKNOWN", "Unknown"),
    ;

    companion object {
        /**
         * Every group except UNKNOWN, kept in declaration order.
         */
        val searchable: List<DonorBloodGroup> = entries.filter { it != UNKNOWN }

        fun fromApi(raw: String?): DonorBloodGroup? {
            // Null, empty or whitespace-only input gives null, not UNKNOWN.
            if (raw.isNullOrBlank()) return null
            // Trimming and uppercasing turn input such as " ab+ " into "AB+" before matching.
            val normalized = raw.trim().uppercase()
            // Exact apiValue matches are tried first, so "UNKNOWN" maps to UNKNOWN; then symbol
            // and short forms apply, for example "O_NEG" gives O_NEGATIVE, and anything else gives
            // null.
            return entries.firstOrNull { it.apiValue == normalized }
                ?: when (normalized) {
                    "A+", "A_POS" -> A_POSITIVE
                    "A-", "A_NEG" -> A_NEGATIVE
                    "B+", "B_POS" -> B_POSITIVE
                    "B-", "B_NEG" -> B_NEGATIVE
                    "AB+", "AB_POS" -> AB_POSITIVE
                    "AB-", "AB_NEG" -> AB_NEGATIVE
                    "O+", "O_POS" -> O_POSITIVE
                    "O-", "O_NEG" -> O_NEGATIVE
                    else -> null
                }
        }
    }
}
