/*
 * Turns a per-record content-type function into an index lookup over a fixed record list;
 * out-of-range indexes throw.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemsContentTypeLookup(
    private val contentType: (WellnessRecord) -> Any?,
    private val items: List<WellnessRecord>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
