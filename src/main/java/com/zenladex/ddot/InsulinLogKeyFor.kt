/*
 * Resolves a lazy-list item key by applying key to items[index]; out-of-range indexes throw.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.InsulinLog

private class InsulinLogKeyFor(
    private val key: (InsulinLog) -> Any,
    private val items: List<InsulinLog>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
