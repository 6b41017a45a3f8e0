/*
 * Defines the share-profile button label: bold 17sp text, one line, ellipsized.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Declared at top level rather than inside an object, so package code refers to it by name alone.
 */
internal val shareMyProfileButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
        stringResource(R.string.share_flow_cta),
        fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
