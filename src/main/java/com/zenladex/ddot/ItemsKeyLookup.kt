/*
 * Maps a list index to the key of the record at that position, using the supplied key function.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemsKeyLookup(
    private val key: (WellnessRecord) -> Any,
    private val items: List<WellnessRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
