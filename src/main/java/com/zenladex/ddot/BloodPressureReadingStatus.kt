/*
 * The three categories a blood pressure reading can fall into.
 */
package com.zenladex.ddot

internal enum class BloodPressureReadingStatus {
    NORMAL,
    ELEVATED,
    HIGH,
}
