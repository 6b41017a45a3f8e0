/*
 * Handles verify recovery once both a server fetch result and a legacy restore result are
 * available. The fetched password takes precedence; otherwise the restored one is used. Whichever
 * is used is persisted locally before startVerifyWithPassword runs, with a matchedKey tagged by
 * its source and backendDeviceId. When both fail, the miss is logged and control passes to the
 * bridge's same-sensor recovery, whose outcome is only logged.
 */
package com.zenladex.ddot

import android.util.Log

import com.zenladex.ddot.api.DeviceActivationRepository

internal class TryServerRestoreVerifyAction(
    private val fetchResult: DeviceActivationRepository.FetchServerPasswordResult,
    private val controller: D3HandshakeController,
    private val backendDeviceId: String?,
    private val restoreResult: DeviceActivationRepository.RestorePasswordResult
) : () -> Unit {
    override fun invoke() {
        when (fetchResult) {
            is DeviceActivationRepository.FetchServerPasswordResult.Success -> {
                controller.bridge.persistPasswordLocally(fetchResult.password)
                // matchedKey embeds backendDeviceId through a string template, so a null id yields
                // "server_fetch:null" rather than throwing; the restore branch behaves the same
                // way.
                controller.startVerifyWithPassword(
                    password = fetchResult.password,
                    matchedKey = "server_fetch:$backendDeviceId",
                    handshakeStep = "Verifying fetched password"
                )
            }
            else -> when (restoreResult) {
                is DeviceActivationRepository.RestorePasswordResult.Success -> {
                    controller.bridge.persistPasswordLocally(restoreResult.password)
                    controller.startVerifyWithPassword(
                        password = restoreResult.password,
                        matchedKey = "legacy_restore:$backendDeviceId",
                        handshakeStep = "Verifying restored password"
                    )
                }
                else -> {
                    Log.w(
                        "D3Ble",
                        "Server password recovery unavailable for verify recovery deviceId=$backendDeviceId serial=${controller.bridge.currentSerialNumber()} ble=${controller.bridge.sessionSnapshot().deviceAddress}"
                    )

                    // No further action is taken here on either outcome; the logs state that
                    // without same-sensor recovery the session waits for a timeout-driven
                    // reconnect or failure.
                    if (controller.bridge.trySameSensorVerifyRecovery()) {
                        Log.w(
                            "D3Ble",
                            "Same-sensor verify recovery accepted after server recovery miss"
                        )
                    } else {
                        Log.w(
                            "D3Ble",
                            "Verify recovery remains blocked after server recovery miss; awaiting timeout-driven reconnect/failure"
                        )
                    }
                }
            }
        }
    }
}
