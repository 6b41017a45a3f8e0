/*
 * Adapts a content-type function that takes a string into one that takes an index, by applying it
 * to items[i].
 */
package com.zenladex.ddot

internal class ListItemContentType(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // An index outside the bounds of items throws before contentType is called.
        return contentType(items[i])
    }
}
