/*
 * Adapts a per-item key function into a lookup by index over a fixed list.
 */
package com.zenladex.ddot

internal class BmiLogsKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
