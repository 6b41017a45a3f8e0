@file:JvmName("D3ExistingSensorFlowKt")

package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceActivateResponse
import com.zenladex.ddot.api.models.DeviceSessionDto
import com.zenladex.ddot.api.models.DeviceSessionSelection
import com.zenladex.ddot.api.models.isWarmupLifecycleStatus

/**
 * Gives an existing session the same shape as an activation response; warmupRemainingSeconds is
 * always null here.
 */
fun DeviceSessionSelection.toExistingSessionActivateResponse(): DeviceActivateResponse {
    return DeviceActivateResponse(
        deviceId = device.deviceId,
        sessionId = session.sessionId,
        status = session.status,
        expiresAt = session.expiresAt,
        // Only a session still in its warmup lifecycle uses its activation time as the warmup start.
        warmupStartAt = session.takeIf(DeviceSessionDto::isWarmupLifecycleStatus)?.activatedAt,
        warmupRemainingSeconds = null
    )
}
