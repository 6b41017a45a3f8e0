/*
 * A key function that identifies each BMI record by its id string.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BmiRecord

internal object BmiRecordIdKey : (BmiRecord) -> String {
    override fun invoke(record: BmiRecord): String = record.id
}
