/*
 * Checks backend ids before upload. Both are trimmed. A blank device id is reported before a blank
 * session id, and only when both are non-blank is Use returned with the trimmed values.
 */
package com.zenladex.ddot

object D3UploadIdentityPolicy {
    sealed class Decision {
        data class Use(val deviceId: String, val sessionId: String) : Decision()
        data class Skip(val reason: String) : Decision()
    }

    fun resolveForUpload(backendDeviceId: String?, backendSessionId: String?): Decision {
        val deviceId = backendDeviceId?.trim().orEmpty()
        val sessionId = backendSessionId?.trim().orEmpty()
        if (deviceId.isBlank()) return Decision.Skip("missing_device_id")
        if (sessionId.isBlank()) return Decision.Skip("missing_session_id")
        return Decision.Use(deviceId = deviceId, sessionId = sessionId)
    }
}
