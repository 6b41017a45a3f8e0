/*
 * Maps a list index to the key computed for its item.
 */
package com.zenladex.ddot

private class MedLogsItemKey10(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
