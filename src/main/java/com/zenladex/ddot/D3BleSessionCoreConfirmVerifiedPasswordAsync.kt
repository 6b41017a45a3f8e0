/*
 * After a verify, asks the backend to confirm the password for this session, then backs it up
 * through the legacy path only if it is exactly four digits. Each call's failure is only logged,
 * so a failed confirm still lets the backup run.
 */
package com.zenladex.ddot

import android.util.Log

/** Confirms the verified password with the backend, then backs up a four-digit password through the legacy path. */
internal class D3BleSessionCoreConfirmVerifiedPasswordAsync(
    private val verifiedPassword: String?,
    private val core: D3BleSessionCore,
    private val backendDeviceId: String,
    private val sessionId: String,
) {
    suspend fun run() {
        val backendId = backendDeviceId
        runCatching {
            core.deviceActivationRepository.confirmVerifiedPassword(backendId, sessionId)
        }.onFailure { error ->
            Log.w("D3Ble", "d3-password confirm failed after verify for deviceId=$backendId", error)
        }
        // A null password, "12a4" or "12345" returns here with no backup.
        val labPass = verifiedPassword?.takeIf { it.length == 4 && it.all(Char::isDigit) } ?: return
        runCatching {
            core.deviceActivationRepository.backupPassword(backendId, labPass)
        }.onFailure { error ->
            Log.w("D3Ble", "legacy secret-backup failed after verify for deviceId=$backendId", error)
        }
    }
}
