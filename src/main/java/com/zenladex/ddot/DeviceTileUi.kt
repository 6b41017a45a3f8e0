/*
 * Holds a device tile's title and whether it is flagged new.
 */
package com.zenladex.ddot

data class DeviceTileUi(
    val title: String,
    val isNew: Boolean,
)
