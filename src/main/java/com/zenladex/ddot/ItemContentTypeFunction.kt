/*
 * Turns a per-item contentType function into a lookup by index into items.
 */
package com.zenladex.ddot

private class ItemContentTypeFunction<T>(
    val contentType: Function1<T, Any?>,
    val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
