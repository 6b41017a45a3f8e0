/*
 * Keys each reading row by its id, ignoring the index.
 */
package com.zenladex.ddot

private object NotesContentReadingKey : (Int, ReadingRowUi) -> Any? {
    override fun invoke(index: Int, item: ReadingRowUi): Any? = item.id
}
