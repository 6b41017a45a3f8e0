/*
 * Handles push data payloads for share lifecycle events by showing a notification and then logging
 * an audit entry. The companion's contentIntent builds an Intent to MainActivity, copying the
 * route, share id and display name from the payload into extras.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent

import com.zenladex.ddot.logging.DDotAuditLogger

class ShareLifecyclePushMessageHandler(
    private val context: Context,
) : PushMessageHandler {
    override fun handleDataPayload(data: Map<String, String>) {
        // Posts a notification that opens MainActivity (an app in the background may not start an
        // activity), before the audit entry is written.
        FcmNotificationPresenter.show(context, null, null, data, null)
        DDotAuditLogger.notificationReceived("push_share_lifecycle")
    }

    companion object {
        fun contentIntent(context: Context, data: Map<String, String>): Intent {
            // The first key of each pair wins over its alternative spelling: if both route and
            // deep_link are set, route is used.
            val deepLink = data["route"] ?: data["deep_link"]
            val shareId = data["share_id"] ?: data["shareId"]
            val displayName = data["display_name"] ?: data["displayName"]
            return Intent(context, MainActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .apply {
                    // Null or blank values are skipped, so an extra is absent rather than empty.
                    if (!deepLink.isNullOrBlank()) putExtra("ddot_deep_link_route", deepLink)
                    if (!shareId.isNullOrBlank()) putExtra("ddot_deep_link_share_id", shareId)
                    if (!displayName.isNullOrBlank()) putExtra("ddot_deep_link_display_name", displayName)
                }
        }
    }
}
