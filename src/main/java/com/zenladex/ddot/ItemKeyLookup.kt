/*
 * Turns a list index into a key by applying key to items[index]; indexes outside items throw.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemKeyLookup(
    private val key: (WellnessRecord) -> Any,
    private val items: List<WellnessRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
