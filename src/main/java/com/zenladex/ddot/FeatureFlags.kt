/*
 * Stores a single on/off toggle for the profile-sharing lifecycle UI in private SharedPreferences,
 * always reached through applicationContext.
 */
package com.zenladex.ddot

import android.content.Context

/**
 * Local feature toggles, persisted in SharedPreferences.
 */
object FeatureFlags {

    private const val PREFS_NAME = "ddot_feature_flags"
    const val KEY_PROFILE_SHARING_LIFECYCLE_UI_ENABLED = "PROFILE_SHARING_LIFECYCLE_UI_ENABLED"

    /**
     * Returns true when the flag has never been set.
     */
    fun isProfileSharingLifecycleUiEnabled(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PROFILE_SHARING_LIFECYCLE_UI_ENABLED, true)

    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so a read
     * right after returns the new value.
     */
    fun setProfileSharingLifecycleUiEnabled(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROFILE_SHARING_LIFECYCLE_UI_ENABLED, enabled)
            .apply()
    }
}
