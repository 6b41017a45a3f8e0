package com.zenladex.ddot

/**
 * A null key means no explicit key, so the item's position is used.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
