// Stand-in for the system's document picker, which isn't here: it answers the app's last request to
// pick a document or a piece of content (a photo) with a file that the user names, as the picker would
// after the user chose it.
package com.zenladex.ddot.stubs.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf

object DocumentPickerStandIn {
    fun pick(activity: Activity, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("Nothing asked to pick a document")
        check(request.intent.action in setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)) { "Not a document pick: ${request.intent}" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
