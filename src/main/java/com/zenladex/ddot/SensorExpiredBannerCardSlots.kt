/*
 * Provides two row-scoped labels for the expired-sensor banner's call-to-action, both reading the
 * same string resource in semibold text. Both cap the label at one line and cut long translations
 * with an ellipsis instead of wrapping, so a button always shows a single line of text.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal object SensorExpiredBannerCardSlots {
    /**
     * The RowScope receiver matches a button content slot, though the label itself does not use
     * it.
     */
    @PublishedApi
    internal val activateNewSensorLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.home_sensor_expired_cta),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * This matches activateNewSensorLabel except for the 14sp size, so the two should be kept in
     * step when the label changes.
     */
    @PublishedApi
    internal val compactActivateNewSensorLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.home_sensor_expired_cta),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
