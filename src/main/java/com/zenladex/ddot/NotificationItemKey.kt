/*
 * Turns a per-notification key function into an index-based one via items[index]; an out-of-range
 * index throws.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.NotificationDto

internal class NotificationItemKey(
    private val key: (NotificationDto) -> Any?,
    private val items: List<NotificationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
