/*
 * Gson model for one listed medical record. Its display values are recomputed from the raw fields
 * on every access.
 */
package com.zenladex.ddot.data

import com.google.gson.annotations.SerializedName

data class MedicalRecordDocument(
    @SerializedName("doc_id")
    val docId: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("file_type")
    val fileType: String,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("category")
    val category: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
) {
    /**
     * A blank or whitespace-only title falls back to fileName, e.g. title "  " shows "scan.pdf".
     */
    val displayTitle: String
        get() = if (title.isBlank()) fileName else title

    /**
     * Any category that does not match a known display name, ignoring case, becomes Other.
     */
    val categoryEnum: MedicalRecordCategory
        get() = MedicalRecordCategory.fromApiValue(category)

    /**
     * This is a substring test, so "application/pdf" and "PDF" both count.
     */
    val isPdf: Boolean
        get() = fileType.contains("pdf", ignoreCase = true)

    /**
     * createdAt is shown in the MMM d, yyyy pattern, or returned unchanged if it is not one of the
     * two UTC ISO forms formatReportDate parses.
     */
    fun formattedDate(): String = formatReportDate(createdAt)
}
