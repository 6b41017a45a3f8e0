package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * The headline is passed straight to WellnessProfileHeadline.
 */
internal fun LazyListScope.profileHeadlineItem(profileHeadline: ProfileHeadlineUi) {
    item(key = "profile_headline") {
        WellnessProfileHeadline(headline = profileHeadline)
    }
}
