/*
 * Turns an index into a content type by passing items[i] to the string-based contentType function.
 */
package com.zenladex.ddot

internal class ListItemContentTypeAlt(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
