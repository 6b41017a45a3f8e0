/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.zenladex.ddot

private class ItemKeyFunction<T>(
    val key: Function1<T, Any>,
    val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(it: Int): Any {
        return key(items[it])
    }
}
