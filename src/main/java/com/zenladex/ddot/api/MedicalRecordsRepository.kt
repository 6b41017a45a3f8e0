/*
 * Lists, fetches and uploads medical record documents through the shared API client. Calls for the
 * user's own records are scoped to the primary profile id from the auth repository, while
 * shared-record calls take a share id instead. An upload copies the picked content Uri into a
 * cache file and sends it as multipart with plain-text title and category parts. It writes audit
 * events on success and removes the cache file either way.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.zenladex.ddot.api.services.MedicalRecordsApiService
import com.zenladex.ddot.data.MedicalRecordDetailResponse
import com.zenladex.ddot.data.MedicalRecordDocument
import com.zenladex.ddot.logging.DDotAuditLogger

import java.io.File
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class MedicalRecordsRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)

    private fun service(): MedicalRecordsApiService = ApiClient.medicalRecordsService

    suspend fun listMedicalRecords(): List<MedicalRecordDocument> {
        // error throws IllegalStateException when no primary profile id is stored; detail lookup
        // and upload use the same guard.
        val profileId = authRepository.getPrimaryProfileId() ?: error("Profile not found.")
        return service().listMedicalRecords(profileId).documents
    }

    suspend fun getMedicalRecordDetail(docId: String): MedicalRecordDetailResponse {
        val profileId = authRepository.getPrimaryProfileId() ?: error("Profile not found.")
        return service().getMedicalRecord(profileId, docId)
    }

    suspend fun listSharedMedicalRecords(shareId: String): List<MedicalRecordDocument> =
        service().listSharedMedicalRecords(shareId).documents

    suspend fun getSharedMedicalRecordDetail(shareId: String, docId: String): MedicalRecordDetailResponse =
        service().getSharedMedicalRecord(shareId, docId)

    @Throws(IOException::class)
    suspend fun uploadMedicalRecord(fileUri: Uri, title: String, category: String): MedicalRecordDocument {
        val profileId = authRepository.getPrimaryProfileId() ?: error("Profile not found.")
        val resolver = appContext.contentResolver
        // The name comes from the provider's DISPLAY_NAME column, then from the Uri's last path
        // segment, then falls back to "report" if both are null.
        val fileName = resolver.query(fileUri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
        } ?: fileUri.lastPathSegment ?: "report"
        val contentType = resolver.getType(fileUri) ?: "application/octet-stream"

        // Copy the picked content into a cache file that backs the multipart upload.
        val localName = File(fileName).name
        // The millisecond prefix separates repeated uploads of the same name, and localName keeps
        // only the last path part of the provider's name.
        val tempFile = File(appContext.cacheDir, "upload-${System.currentTimeMillis()}-$localName")
        // Aborts unless the canonical file sits directly inside the canonical cache directory.
        if (tempFile.canonicalFile.parentFile != appContext.cacheDir.canonicalFile) {
            error("Unable to read selected file.")
        }
        // A null input stream throws before any request is sent.
        resolver.openInputStream(fileUri)?.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Unable to read selected file.")

        // finally removes the cache file whether the upload returns or throws.
        return try {
            val filePart = MultipartBody.Part.createFormData(
                "file",
                fileName,
                tempFile.asRequestBody(contentType.toMediaTypeOrNull()),
            )
            service().uploadMedicalRecord(
                profileId = profileId,
                file = filePart,
                title = title.toRequestBody("text/plain".toMediaTypeOrNull()),
                category = category.toRequestBody("text/plain".toMediaTypeOrNull()),
            ).also {
                // Audit events are written only after the service call returns without throwing.
                DDotAuditLogger.ocrCompleted("medical_record_upload")
                DDotAuditLogger.apiSuccess("medical-records/upload")
            }
        } finally {
            tempFile.delete()
        }
    }

    companion object {
        @Volatile
        private var instance: MedicalRecordsRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance is set, and
         * the second check inside synchronized stops two threads from each building one.
         */
        fun get(context: Context): MedicalRecordsRepository =
            instance ?: synchronized(this) {
                instance ?: MedicalRecordsRepository(context).also { instance = it }
            }
    }
}
