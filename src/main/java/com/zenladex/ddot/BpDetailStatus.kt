package com.zenladex.ddot

/**
 * Each label is its constant name in title case.
 */
enum class BpDetailStatus(val label: String) {
    NORMAL("Normal"),
    ELEVATED("Elevated"),
    HIGH("High");

    companion object {
        /**
         * The higher band of the two numbers wins, on the same limits as the dashboard card:
         * 140/90 and above is HIGH, 120/80 and above is ELEVATED, so 118/85 is ELEVATED.
         */
        fun of(systolic: Int, diastolic: Int): BpDetailStatus = when {
            systolic >= 140 || diastolic >= 90 -> HIGH
            systolic >= 120 || diastolic >= 80 -> ELEVATED
            else -> NORMAL
        }
    }
}
