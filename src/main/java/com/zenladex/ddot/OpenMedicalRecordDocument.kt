/*
 * Fetches a record's detail and opens its signed URL in an external viewer, reporting failures
 * through shared Compose state.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.MedicalRecordsRepository
import com.zenladex.ddot.api.toDisplayMessage
import com.zenladex.ddot.data.MedicalRecordDocument

internal suspend fun openMedicalRecordDocument(
    doc: MedicalRecordDocument,
    activePreviewDocId: MutableState<String?>,
    reportsError: MutableState<String?>,
    repository: MedicalRecordsRepository,
    context: Context
) {
    // Marks this document as loading and clears any earlier error before the fetch starts.
    activePreviewDocId.value = doc.docId
    reportsError.value = null
    runCatching { repository.getMedicalRecordDetail(doc.docId) }
        .mapCatching { detail ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(detail.signedUrl)))
        }
        .onFailure { error ->
            reportsError.value = error.toDisplayMessage()
        }
    // Reached even when the fetch or the launch fails, because runCatching captures the error, so
    // the loading marker clears.
    activePreviewDocId.value = null
}
