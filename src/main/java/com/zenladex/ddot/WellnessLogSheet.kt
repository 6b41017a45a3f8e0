/*
 * Names the nine wellness log sheets; their declaration order fixes their ordinal values.
 */
package com.zenladex.ddot

enum class WellnessLogSheet {
    BloodPressure,
    Bmi,
    Sleep,
    Symptoms,
    Mood,
    Urine,
    Bowel,
    Menstrual,
    Recovery,
}
