/*
 * Opens the system app-details settings screen for this app's own package; the class is a
 * no-argument function, so it can serve directly as a callback.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenAppSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
        )
    }
}
