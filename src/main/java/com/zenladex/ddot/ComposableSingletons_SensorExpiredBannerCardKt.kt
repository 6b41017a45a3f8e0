package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal object ComposableSingletons_SensorExpiredBannerCardKt {
    /**
     * This label stays on one line at 15sp, and longer localized text is cut with an ellipsis
     * rather than wrapping.
     */
    @PublishedApi
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.home_sensor_expired_cta),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * This matches lambda-1 except for the 14sp size, so the two should be kept in step when the
     * label changes.
     */
    @PublishedApi
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.home_sensor_expired_cta),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
