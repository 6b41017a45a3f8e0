package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

/**
 * A null key makes lazy lists fall back to position-based keys for every record.
 */
private object NullItemKey : (WellnessRecord) -> Any? {
    override fun invoke(item: WellnessRecord): Any? {
        return null
    }
}
