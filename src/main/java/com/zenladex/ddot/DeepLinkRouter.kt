/*
 * Turns deep-link URIs, route strings and intent extras into DeepLinkTarget values, then moves a
 * NavHostController to the matching screen. Every parsing path ends in targetForRoute, which
 * normalises the route text, so all entry points accept the same spellings. parseIntent tries the
 * intent's data URI first and reads the extras only when that gives no target.
 */
package com.zenladex.ddot

import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController

object DeepLinkRouter {
    const val SCHEME = "ddot"
    const val ROUTE_SHARED_PROFILE = "shared_profile"
    const val ROUTE_INCOMING_SHARES = "incoming_shares"
    const val ROUTE_OUTGOING_SHARES = "outgoing_shares"
    const val EXTRA_ROUTE = "ddot_deep_link_route"
    const val EXTRA_SHARE_ID = "ddot_deep_link_share_id"
    const val EXTRA_DISPLAY_NAME = "ddot_deep_link_display_name"

    fun parse(uri: Uri?): DeepLinkTarget? {
        val deepLinkUri = uri ?: return null

        // Other schemes take the route from the host or the bare path.
        val host = if (deepLinkUri.scheme == SCHEME || deepLinkUri.scheme == "https") {
            // An https host is a domain and not a route, so the first path segment is used
            // instead. A ddot link falls back to that segment only when its host is blank.
            deepLinkUri.host
                ?.takeIf { deepLinkUri.scheme == SCHEME && it.isNotBlank() }
                ?: deepLinkUri.pathSegments.firstOrNull()
        } else {
            deepLinkUri.host ?: deepLinkUri.path?.trimStart('/')
        } ?: return null

        // When both spellings are present, the camelCase query keys win over the snake_case ones.
        return targetForRoute(
            route = host,
            shareId = deepLinkUri.getQueryParameter("shareId") ?: deepLinkUri.getQueryParameter("share_id"),
            displayName = deepLinkUri.getQueryParameter("displayName")
                ?: deepLinkUri.getQueryParameter("display_name")
        )
    }

    fun parseRoute(
        route: String?,
        shareId: String? = null,
        displayName: String? = null
    ): DeepLinkTarget? = route?.let { targetForRoute(it, shareId, displayName) }

    fun parseIntent(intent: Intent?): DeepLinkTarget? {
        intent ?: return null
        return parse(intent.data) ?: parseRoute(
            route = intent.getStringExtra(EXTRA_ROUTE),
            shareId = intent.getStringExtra(EXTRA_SHARE_ID),
            displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME)
        )
    }

    fun navigate(navController: NavHostController, target: DeepLinkTarget) {
        when (target) {
            is DeepLinkTarget.SharedProfile -> {
                // A shared profile without a share id is dropped silently, so navigate does
                // nothing.
                val shareId = target.shareId ?: return
                navController.navigate(
                    SharedProfileRoutes.route(shareId, target.displayName ?: "Shared profile")
                ) {
                    // launchSingleTop stops a repeated deep link from stacking a second copy of a
                    // destination that is already on top.
                    launchSingleTop = true
                }
            }
            DeepLinkTarget.IncomingShares -> navController.navigate("IncomingShares") {
                launchSingleTop = true
            }
            // Navigation destination names differ from the deep-link route names, so
            // outgoing_shares opens SharedWith.
            DeepLinkTarget.OutgoingShares -> navController.navigate("SharedWith") {
                launchSingleTop = true
            }
            DeepLinkTarget.Notifications -> navController.navigate("Notifications") {
                launchSingleTop = true
            }
        }
    }

    /**
     * Trimming, lowercasing and turning hyphens into underscores lets " Incoming-Shares " match
     * incoming_shares. Unknown routes give null.
     */
    private fun targetForRoute(
        route: String,
        shareId: String?,
        displayName: String?
    ): DeepLinkTarget? = when (route.trim().lowercase().replace('-', '_')) {
        ROUTE_SHARED_PROFILE -> DeepLinkTarget.SharedProfile(shareId, displayName)
        ROUTE_INCOMING_SHARES -> DeepLinkTarget.IncomingShares
        ROUTE_OUTGOING_SHARES -> DeepLinkTarget.OutgoingShares
        "notifications" -> DeepLinkTarget.Notifications
        else -> null
    }
}
