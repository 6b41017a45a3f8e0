/*
 * Handles three debug broadcast commands that save a four-digit password for a device locally and
 * back it up through the activation repository, restore it, or do both in turn. onReceive checks
 * the debuggable flag and filters the action, then moves the work to an IO coroutine. goAsync
 * keeps the broadcast alive until finish runs in the finally block. NetworkModule is initialized
 * before any repository call in that coroutine, and failures are logged rather than rethrown.
 */
package com.zenladex.ddot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebugSecretBackupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // The debuggable check runs before the action filter, so a non-debuggable build logs and
        // drops every broadcast, including ones with unknown actions.
        if (!isDebuggableBuild(appContext)) {
            Log.w(TAG, "Ignoring debug secret command in non-debug build")
            return
        }

        // Unknown actions return before goAsync is called, so no pending result is left open.
        when (intent.action) {
            ACTION_BACKUP_MOCK_SECRET,
            ACTION_RESTORE_SECRET,
            ACTION_BACKUP_AND_RESTORE_SECRET -> Unit
            else -> return
        }

        // The pending result must be finished on every path, including the early return@launch
        // branches and exceptions, which is why finish sits in the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NetworkModule.initialize(appContext)

                val store = D3PasswordStore.get(appContext)
                // A missing extra becomes an empty string, which the blank checks below reject.
                val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID).orEmpty()

                when (intent.action) {
                    // The password extra is kept only if it is exactly four digits, so a value
                    // like "12a4" or "12345" is replaced by the mock default.
                    ACTION_BACKUP_MOCK_SECRET -> {
                        // Falls back to a mock PIN when no valid 4-digit password extra is given
                        val password = intent.getStringExtra(EXTRA_PASSWORD)
                            ?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                            ?: "2582"
                        if (deviceId.isBlank() || password.length != 4 || !password.all(Char::isDigit)) {
                            Log.e(TAG, "Invalid debug secret-backup request deviceId=$deviceId")
                            return@launch
                        }

                        // The password is saved to the local store before the remote backup, so
                        // the local copy exists even if backupPassword returns false or throws.
                        store.savePassword(deviceId, password)
                        val repo = DeviceActivationRepository.get(appContext)
                        val success = repo.backupPassword(deviceId, password)
                        Log.d(TAG, "debug secret-backup deviceId=$deviceId success=$success")
                    }

                    ACTION_RESTORE_SECRET -> {
                        if (deviceId.isBlank()) {
                            Log.e(TAG, "Invalid debug secret-restore request deviceId=$deviceId")
                            return@launch
                        }

                        val repo = DeviceActivationRepository.get(appContext)
                        val result = repo.restorePasswordDetailed(deviceId)
                        Log.d(TAG, "debug secret-restore deviceId=$deviceId result=$result")
                    }

                    // This uses the same password rule as the backup action, and the restore runs
                    // right after the backup for the same deviceId, so one log line reports both
                    // outcomes.
                    ACTION_BACKUP_AND_RESTORE_SECRET -> {
                        val password = intent.getStringExtra(EXTRA_PASSWORD)
                            ?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                            ?: "2582"
                        if (deviceId.isBlank()) {
                            Log.e(TAG, "Invalid debug secret round-trip request deviceId=$deviceId")
                            return@launch
                        }

                        store.savePassword(deviceId, password)
                        val repo = DeviceActivationRepository.get(appContext)
                        val backupSuccess = repo.backupPassword(deviceId, password)
                        val restoreResult = repo.restorePasswordDetailed(deviceId)
                        Log.d(
                            TAG,
                            "debug secret round-trip deviceId=$deviceId backupSuccess=$backupSuccess restoreResult=$restoreResult"
                        )
                    }
                }
            } catch (t: Throwable) {
                // Catching Throwable keeps any failure, including one from
                // NetworkModule.initialize, from escaping the coroutine.
                Log.e(TAG, "debug secret command failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "DebugSecretBackup"
        const val ACTION_BACKUP_MOCK_SECRET = "com.zenladex.ddot.DEBUG_BACKUP_MOCK_SECRET"
        const val ACTION_RESTORE_SECRET = "com.zenladex.ddot.DEBUG_RESTORE_SECRET"
        const val ACTION_BACKUP_AND_RESTORE_SECRET = "com.zenladex.ddot.DEBUG_BACKUP_AND_RESTORE_SECRET"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_PASSWORD = "password"

        /**
         * FLAG_DEBUGGABLE is read from the installed app's ApplicationInfo at runtime, so the
         * result follows the package's manifest.
         */
        private fun isDebuggableBuild(context: Context): Boolean {
            return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
    }
}
