package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceSessionSelection

/** Identifies the owner of a cached sensor: profile id plus device session selection. */
data class D3CachedSensorOwner(
    val profileId: String,
    val selection: DeviceSessionSelection,
)
