/*
 * A function object that keys each notification by its id string.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.NotificationDto

object NotificationIdKey : (NotificationDto) -> String {
    override fun invoke(notification: NotificationDto): String = notification.id
}
