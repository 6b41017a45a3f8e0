/*
 * A reusable function that returns each WellnessRecord's id as its key.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal object WellnessRecordIdKey : (WellnessRecord) -> String {
    override fun invoke(record: WellnessRecord): String = record.id
}
