/*
 * Builds a list key from an intake's id, so id 7 gives "taken_7".
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.IntakeDto

internal object TakenKeyMapper : (IntakeDto) -> Any {
    override fun invoke(it: IntakeDto): Any = "taken_${it.id}"
}
