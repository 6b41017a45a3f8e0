/*
 * Renders the screen's header row with the user's name and photo.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectD3PageHeaderItem(
    private val currentUserName: String?,
    private val profilePhotoUrl: String?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null name becomes an empty string, while the photo URL, even when null, passes through
        // as is.
        PageHeader(
            currentUserName.orEmpty(), "Connect D3 Device",
            profilePhotoUrl = profilePhotoUrl
        )
    }
}
