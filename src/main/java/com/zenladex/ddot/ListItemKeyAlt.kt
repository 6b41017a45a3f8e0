/*
 * Maps an index to a key by passing items[i] to the string-based key function.
 */
package com.zenladex.ddot

internal class ListItemKeyAlt(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
