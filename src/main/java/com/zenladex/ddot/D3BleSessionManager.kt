/*
 * Keeps one shared manager whose session flow and calls all forward to a single D3BleSessionCore.
 */
package com.zenladex.ddot

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton entry point that delegates BLE session operations to [D3BleSessionCore].
 */
class D3BleSessionManager private constructor(context: Context) {
    /**
     * Keeping only the application context stops the singleton from holding an Activity passed to
     * get.
     */
    private val core = D3BleSessionCore(context.applicationContext)
    val session: StateFlow<BleSessionSnapshot>
        get() = core.session

    companion object {
        @Volatile
        private var instance: D3BleSessionManager? = null
        fun get(context: Context): D3BleSessionManager {
            // Lock-free fast path; @Volatile makes a published instance visible to other threads.
            instance?.let { return it }
            return synchronized(this) {
                // Re-checking inside the lock stops two racing first callers from building two
                // cores.
                instance ?: D3BleSessionManager(context).also { instance = it }
            }
        }
    }

    fun connect(deviceAddress: String, deviceName: String?) {
        core.connect(deviceAddress, deviceName)
    }

    fun reconnectIfPossible() {
        core.reconnectIfPossible()
    }

    fun ensureReconnectIfNeeded() {
        core.ensureReconnectIfNeeded()
    }

    fun disconnect() {
        core.disconnect()
    }

    fun prepareForManualPairing() {
        core.prepareForManualPairing()
    }

}
