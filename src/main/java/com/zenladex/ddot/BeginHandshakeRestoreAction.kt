/*
 * Runs once both a server password fetch result and a restore result are available, and restarts
 * the handshake with the first one that succeeded. A fetched password takes precedence over a
 * restored one. Whichever is used is persisted locally before beginHandshake(passwordExists =
 * true). If neither succeeded, the session only moves to a recovery-required status and no
 * handshake starts.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.DeviceActivationRepository

internal class BeginHandshakeRestoreAction(
    private val fetchResult: DeviceActivationRepository.FetchServerPasswordResult,
    private val controller: D3HandshakeController,
    private val restoreResult: DeviceActivationRepository.RestorePasswordResult
) : () -> Unit {
    override fun invoke() {
        when (fetchResult) {
            is DeviceActivationRepository.FetchServerPasswordResult.Success -> {
                // The password is stored locally before the handshake restarts as for a transmitter
                // that has a password.
                controller.bridge.persistPasswordLocally(fetchResult.password)
                controller.beginHandshake(passwordExists = true)
            }
            else -> when (restoreResult) {
                is DeviceActivationRepository.RestorePasswordResult.Success -> {
                    controller.bridge.persistPasswordLocally(restoreResult.password)
                    controller.beginHandshake(passwordExists = true)
                }
                else -> {
                    controller.bridge.updateSession(
                        BeginHandshakeFetchMissStatus
                    )
                }
            }
        }
    }
}
