/*
 * Fetches a share's medical record documents unless the resolved share's permissions say
 * otherwise. The share object may be absent.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.data.MedicalRecordDocument
import kotlinx.coroutines.CoroutineScope

class SharedProfileMedicalDeferred(
    private val resolvedShare: ShareDto?,
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MedicalRecordDocument> {
        // Skip the request only when the share explicitly denies medical records.
        val allowed = resolvedShare?.permissions?.medicalRecords
        // A null share or a null permission flag leaves allowed as null, so the request still goes
        // out. For example, a null resolvedShare still calls getMedicalRecords.
        return if (allowed == false) {
            emptyList()
        } else {
            repository.getMedicalRecords(shareId)
        }
    }
}
