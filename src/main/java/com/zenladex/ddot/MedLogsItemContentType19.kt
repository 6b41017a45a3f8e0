/*
 * Maps a list index to contentType applied to that item.
 */
package com.zenladex.ddot

private class MedLogsItemContentType19(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
