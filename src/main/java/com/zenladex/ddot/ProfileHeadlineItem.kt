package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * A null headline is passed straight to WellnessProfileHeadline.
 */
private fun LazyListScope.profileHeadlineItem(profileHeadline: ProfileHeadlineUi?) {
    item {
        WellnessProfileHeadline(item = profileHeadline)
    }
}
