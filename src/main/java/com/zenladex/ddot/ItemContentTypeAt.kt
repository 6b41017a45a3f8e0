package com.zenladex.ddot

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type, with the same bounds rule.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
