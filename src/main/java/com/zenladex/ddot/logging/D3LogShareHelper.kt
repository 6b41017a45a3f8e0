/*
 * Writes the export file and exposes it through a FileProvider content URI. The authority is the
 * package name plus ".fileprovider", which must match a provider declared for the app. It then
 * offers the file through an ACTION_SEND chooser. The export is built and written on the calling
 * thread.
 */
package com.zenladex.ddot.logging

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

object D3LogShareHelper {

    fun shareDiagnostics(context: Context) {
        val app = context.applicationContext
        val file = D3LogExporter.writeExportFile(app)
        val uri = FileProvider.getUriForFile(
            app,
            "${app.packageName}.fileprovider",
            file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "D Dot D3 diagnostic logs")
            putExtra(Intent.EXTRA_TEXT, "D3 diagnostic export from D Dot (${file.name}). Attach the file from this share.")
            // This flag grants the receiving app read access to the content URI. Without it, the
            // app could not open the attachment.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Share diagnostic logs")
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
