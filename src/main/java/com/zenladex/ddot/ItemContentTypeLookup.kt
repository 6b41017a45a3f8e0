/*
 * Turns a list index into a content type by running the selector on the record there.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class ItemContentTypeLookup(
    private val contentType: (WellnessRecord) -> Any?,
    private val items: List<WellnessRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
