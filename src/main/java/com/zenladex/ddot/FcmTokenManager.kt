/*
 * Keeps the device's Firebase Cloud Messaging token in private SharedPreferences and registers it
 * with the backend. Both refreshAndSync and onNewToken store a valid token with a pending flag set
 * to true, then launch syncWithBackend on a shared IO scope. The flag stays true until a
 * registration call succeeds, so a later sync call can try again after login or a failed request.
 * unregister asks the backend to delete the token and clears the local state whatever the result.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.zenladex.ddot.api.ApiClient
import com.zenladex.ddot.api.AuthSessionStore
import com.zenladex.ddot.api.DeviceIdProvider
import com.zenladex.ddot.api.models.DeletePushTokenRequest
import com.zenladex.ddot.api.models.RegisterPushTokenRequest
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * FCM token storage and backend sync. Never logs raw tokens.
 */
object FcmTokenManager {

    private const val PREFS_NAME = "fcm_registration"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_PENDING_SYNC = "fcm_token_pending_backend_sync"
    private const val TAG = "DDotFcm"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later syncs still run;
     * the scope is never cancelled, so launched work outlives the caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun refreshAndSync(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            // A failed or null fetch only skips storing; the sync still runs with whatever token
            // was saved earlier.
            runCatching { fetchToken() }.getOrNull()?.let { persistToken(appContext, it) }
            syncWithBackend(appContext)
        }
    }

    fun onNewToken(context: Context, token: String) {
        val appContext = context.applicationContext
        // A rejected token leaves the stored token and pending flag as they were, and only its
        // trimmed length is logged.
        if (!FcmTokenValidation.isValidRegistrationToken(token)) {
            Log.d(TAG, "Ignoring invalid FCM token len=${token.trim().length}")
            return
        }
        persistToken(appContext, token)
        scope.launch { syncWithBackend(appContext) }
    }

    suspend fun unregister(context: Context) {
        val appContext = context.applicationContext
        val prefs = prefs(appContext)
        val token = prefs.getString(KEY_TOKEN, null)
        val deviceId = DeviceIdProvider.getDeviceId(appContext)
        // A backend failure is only logged, and the local clear below runs either way. If nothing
        // was stored, token is null and the request is still sent.
        runCatching {
            ApiClient.pushTokenService.deletePushToken(
                DeletePushTokenRequest(
                    installationId = deviceId,
                    token = token
                )
            )
        }.onFailure { err ->
            Log.d(TAG, "Push token unregister failed: ${err.message}")
        }
        prefs.edit()
            .remove(KEY_TOKEN)
            .putBoolean(KEY_PENDING_SYNC, false)
            .apply()
    }

    private suspend fun syncWithBackend(context: Context) {
        val prefs = prefs(context)
        // A missing value becomes an empty string, which fails validation and returns without
        // logging, because blank is skipped.
        val token = prefs.getString(KEY_TOKEN, null)?.trim().orEmpty()
        if (!FcmTokenValidation.isValidRegistrationToken(token)) {
            if (token.isNotBlank()) Log.d(TAG, "FCM token not synced: invalid len=${token.length}")
            return
        }
        // Marks the token pending and stops; nothing here retries by itself, so the next
        // refreshAndSync or onNewToken call performs the sync.
        if (!AuthSessionStore.get(context).isAuthenticated()) {
            prefs(context).edit().putBoolean(KEY_PENDING_SYNC, true).apply()
            Log.d(TAG, "FCM token pending auth")
            return
        }

        val request = RegisterPushTokenRequest(
            token = token,
            platform = "android",
            deviceId = DeviceIdProvider.getDeviceId(context),
            timezone = TimeZone.getDefault().id,
            appVersion = appVersion(context),
            locale = Locale.getDefault().toLanguageTag()
        )
        // The pending flag mirrors the outcome: success clears it, and any thrown error sets it so
        // the next sync tries again.
        runCatching {
            ApiClient.pushTokenService.registerPushToken(request)
        }.onSuccess {
            prefs(context).edit().putBoolean(KEY_PENDING_SYNC, false).apply()
            Log.d(TAG, "Backend push-token registration success")
        }.onFailure { err ->
            prefs(context).edit().putBoolean(KEY_PENDING_SYNC, true).apply()
            Log.d(TAG, "Backend push-token registration failed: ${err.message}")
        }
    }

    private fun persistToken(context: Context, token: String) {
        // The token is trimmed before storing, so validation here and in syncWithBackend checks
        // the same text.
        if (!FcmTokenValidation.isValidRegistrationToken(token)) return
        prefs(context).edit()
            .putString(KEY_TOKEN, token.trim())
            .putBoolean(KEY_PENDING_SYNC, true)
            .apply()
        Log.d(TAG, "FCM token stored len=${token.trim().length}")
    }

    /**
     * Bridges the Firebase Task into a coroutine. The isActive checks avoid resuming a cancelled
     * continuation, and a failure resumes with null instead of throwing.
     */
    private suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            .addOnFailureListener { err ->
                Log.d(TAG, "FCM token fetch failed: ${err.message}")
                if (cont.isActive) cont.resume(null)
            }
    }

    private fun appVersion(context: Context): String =
        runCatching {
            // API 33 and later need the PackageInfoFlags overload; older versions use the
            // deprecated int-flag call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "1.0.2"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
