package com.zenladex.ddot.api.models

/** A device together with the session chosen on it. */
data class DeviceSessionSelection(
    val device: DeviceDto,
    val session: DeviceSessionDto,
)
