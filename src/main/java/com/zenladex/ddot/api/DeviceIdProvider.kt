package com.zenladex.ddot.api

import android.content.Context
import java.util.UUID

/**
 * Persistent, non-user-visible device identifier.
 *
 * Issued once on first call (or when the stored value is blank) and stored in
 * SharedPreferences.
 */
object DeviceIdProvider {
    private const val PREFS_NAME = "device_identity"
    private const val KEY_DEVICE_ID = "device_id"

    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored blank value counts as missing and is overwritten with a fresh UUID.
        return prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                // apply() saves in the background; the id is returned without waiting.
                prefs.edit().putString(KEY_DEVICE_ID, it).apply()
            }
    }
}
