/*
 * Describes one selectable report device, with an optional activation time string defaulting to
 * null.
 */
package com.zenladex.ddot

data class ReportDeviceOptionUi(
    val deviceId: String,
    val displayName: String,
    val activatedAtIso: String? = null,
)
