package com.zenladex.ddot

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickImageClick(
    private val pickImageLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to images of any subtype.
        pickImageLauncher.launch("image/*")
    }
}
