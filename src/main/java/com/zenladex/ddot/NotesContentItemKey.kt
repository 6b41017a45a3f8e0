/*
 * Adapts a two-argument key function into an index-to-key function over a fixed list.
 */
package com.zenladex.ddot

private class NotesContentItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
