/*
 * Shared graphics-layer block that turns off clipping to layer bounds.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.GraphicsLayerScope

internal val LightDialSensorCardNoClip: GraphicsLayerScope.() -> Unit = {
    clip = false
}
