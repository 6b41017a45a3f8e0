/*
 * Adapts a per-notification content-type function to the index-based form by looking up
 * items[index].
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.NotificationDto

internal class NotificationItemContentType(
    private val contentType: (NotificationDto) -> Any?,
    private val items: List<NotificationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
