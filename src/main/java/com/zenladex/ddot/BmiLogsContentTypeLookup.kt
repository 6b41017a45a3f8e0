/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.zenladex.ddot

internal class BmiLogsContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
