/*
 * Zero-argument action that requests READ_CONTACTS through the given launcher; the boolean grant
 * result arrives in that launcher's callback.
 */
package com.zenladex.ddot

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

internal class SystemPermissionsContactsRequest(
    private val contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}
