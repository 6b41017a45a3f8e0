/*
 * Adapts an activity-result launcher into a no-argument callback that starts the picker for any
 * MIME type.
 */
package com.zenladex.ddot

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class FilePickerLaunchAction(
    private val picker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        picker.launch("*/*")
    }
}
