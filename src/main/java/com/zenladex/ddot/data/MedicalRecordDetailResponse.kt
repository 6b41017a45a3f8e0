/*
 * Gson model for one medical record's detail, mapping snake_case JSON keys to fields. It carries a
 * signed URL and its lifetime in seconds. Title, category and both timestamps may be null.
 */
package com.zenladex.ddot.data

import com.google.gson.annotations.SerializedName

data class MedicalRecordDetailResponse(
    @SerializedName("doc_id")
    val docId: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("file_type")
    val fileType: String,
    @SerializedName("signed_url")
    val signedUrl: String,
    @SerializedName("expires_in_seconds")
    val expiresInSeconds: Int,
    @SerializedName("title")
    val title: String?,
    @SerializedName("category")
    val category: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("updated_at")
    val updatedAt: String?
)
