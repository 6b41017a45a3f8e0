/*
 * One timeline entry: text, category, source, page, confidence, color and icon; only badge may be
 * null.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AITimelineEvent(
    val title: String,
    val detail: String,
    val category: String,
    val badge: String?,
    val source: String,
    val page: String,
    val confidence: String,
    val color: Color,
    val icon: ImageVector
)
