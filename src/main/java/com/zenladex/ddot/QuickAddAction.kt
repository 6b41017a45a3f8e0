/*
 * Kinds of quick-add entries, one constant per logging category, used as the action key of each
 * QuickAddItemUi.
 */
package com.zenladex.ddot

enum class QuickAddAction { Calibration, Insulin, Medication, Diet, Exercise, Bmi, BloodPressure, BowelMovement, Urine, Mood, Sleep, Symptoms, Menstrual, Recovery }
