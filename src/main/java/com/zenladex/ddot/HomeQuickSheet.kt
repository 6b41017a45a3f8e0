/*
 * Names sixteen home quick sheets, from chart quick add to adding medication.
 */
package com.zenladex.ddot

enum class HomeQuickSheet {
    ChartQuickAdd,
    Calibration,
    Bmi,
    BloodPressure,
    Diet,
    Exercise,
    BowelMovement,
    Urine,
    Mood,
    Sleep,
    Symptoms,
    Menstrual,
    Recovery,
    Insulin,
    Medications,
    AddMedication,
}
