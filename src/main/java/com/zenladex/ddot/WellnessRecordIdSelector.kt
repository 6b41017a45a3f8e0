/*
 * Function object that returns a wellness record's id string.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal object WellnessRecordIdSelector : (WellnessRecord) -> String {
    override fun invoke(record: WellnessRecord): String {
        return record.id
    }
}
