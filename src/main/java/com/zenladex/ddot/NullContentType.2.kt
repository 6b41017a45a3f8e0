package com.zenladex.ddot

// Default content type for lazy list items: every item has none.
internal object NullContentType : (Any) -> Nothing? {
    /**
     * Returning null puts every item in one reuse pool, whatever its type.
     */
    override fun invoke(item: Any): Nothing? = null
}
