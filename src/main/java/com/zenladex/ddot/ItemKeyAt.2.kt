package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemKeyAt(private val key: (WellnessRecord) -> Any, private val items: List<WellnessRecord>) : (Int) -> Any {
    /**
     * index must be within items; the key must not be null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
