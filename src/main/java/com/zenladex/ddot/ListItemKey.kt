/*
 * Turns a key function that takes a string into one that takes an index, by applying it to
 * items[i].
 */
package com.zenladex.ddot

internal class ListItemKey(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
