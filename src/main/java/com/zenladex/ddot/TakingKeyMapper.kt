/*
 * Builds a list key from a medication's id, so id 7 gives "taking_7".
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.MedicationDto

internal object TakingKeyMapper : (MedicationDto) -> Any {
    override fun invoke(it: MedicationDto): Any = "taking_${it.id}"
}
