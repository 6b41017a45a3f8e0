/*
 * Builds shared-profile navigation routes matching the pattern's placeholders. Both values are
 * URI-encoded, so slashes in them cannot split path segments.
 */
package com.zenladex.ddot

import android.net.Uri

object SharedProfileRoutes {
    const val shareIdArg = "shareId"
    const val displayNameArg = "displayName"
    const val routePattern = "shared_profile_home/{shareId}/{displayName}"

    fun route(shareId: String, displayName: String): String {
        return "shared_profile_home/${Uri.encode(shareId)}/${Uri.encode(displayName)}"
    }
}
