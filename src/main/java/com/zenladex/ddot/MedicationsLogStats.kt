/*
 * Summarizes medication logs for the log screen: how many medications are active, how many of
 * today's scheduled slots were taken, how many intakes in a period were taken, and an adherence
 * percent that may be null.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

internal data class MedicationsLogStats(
    val activeCount: Int,
    val todayTaken: Int,
    val todayScheduled: Int,
    val periodTaken: Int,
    val adherencePercent: Int?,
) {
    companion object {
        fun compute(
            currentlyTaking: List<MedicationDto>,
            todayIntakes: List<IntakeDto>,
            periodIntakes: List<IntakeDto>,
        ): MedicationsLogStats {
            // Each entry returned by medicationFrequencyTimes counts as one scheduled slot, so
            // medications with 2 and 3 times give 5.
            val scheduled = currentlyTaking.sumOf { MedicationIntakeSupport.medicationFrequencyTimes(it).size }
            // A slot counts as taken only when the intake resolved from today's list for that
            // medication id and slot reports isTaken.
            val taken = currentlyTaking.sumOf { med ->
                MedicationIntakeSupport.medicationFrequencyTimes(med).count { slot ->
                    MedicationIntakeSupport.resolveSlotIntake(todayIntakes, med.id, slot).isTaken
                }
            }
            // periodTaken counts every period intake whose status is TAKEN in any letter case,
            // including intakes for inactive medications.
            return MedicationsLogStats(
                activeCount = currentlyTaking.size,
                todayTaken = taken,
                todayScheduled = scheduled,
                periodTaken = periodIntakes.count { it.status.equals("TAKEN", ignoreCase = true) },
                adherencePercent = computeAdherencePercent(currentlyTaking, periodIntakes),
            )
        }
    }
}
