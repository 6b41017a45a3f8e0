package com.zenladex.ddot.data

/**
 * displayName doubles as the API string; fromApiValue matches it case-insensitively, e.g. "lab"
 * gives Lab.
 */
enum class MedicalRecordCategory(
    val displayName: String
) {
    Lab("Lab"),
    Doctor("Doctor"),
    Prescription("Prescription"),
    Other("Other");

    companion object {
        val defaultCategory: MedicalRecordCategory = Lab

        // Case-insensitive match on the display name; unknown values map to Other
        fun fromApiValue(value: String): MedicalRecordCategory {
            return entries.firstOrNull { it.displayName.equals(value, ignoreCase = true) }
                ?: Other
        }
    }
}
