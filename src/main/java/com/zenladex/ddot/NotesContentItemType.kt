/*
 * Maps each index of the list to a content type, which is null for every index.
 */
package com.zenladex.ddot

private class NotesContentItemType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
