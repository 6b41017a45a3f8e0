/*
 * Declares the endpoints that list, fetch and upload medical record documents. Listing and detail
 * exist twice: once under the caller's own profile id and once under a share id, and both forms
 * return the same response types. Uploading is offered only for the own-profile path.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.data.MedicalRecordDetailResponse
import com.zenladex.ddot.data.MedicalRecordDocument
import com.zenladex.ddot.data.MedicalRecordsListResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface MedicalRecordsApiService {
    @GET("profiles/{profileId}/medical-records")
    suspend fun listMedicalRecords(
        @Path("profileId") profileId: String,
    ): MedicalRecordsListResponse

    /**
     * Both ids go into the path, so the document is looked up within that profile.
     */
    @GET("profiles/{profileId}/medical-records/{docId}")
    suspend fun getMedicalRecord(
        @Path("profileId") profileId: String,
        @Path("docId") docId: String,
    ): MedicalRecordDetailResponse

    /**
     * Reads records through a share id instead of a profile id.
     */
    @GET("shared-profiles/{shareId}/medical-records")
    suspend fun listSharedMedicalRecords(
        @Path("shareId") shareId: String,
    ): MedicalRecordsListResponse

    @GET("shared-profiles/{shareId}/medical-records/{docId}")
    suspend fun getSharedMedicalRecord(
        @Path("shareId") shareId: String,
        @Path("docId") docId: String,
    ): MedicalRecordDetailResponse

    @Multipart
    @POST("profiles/{profileId}/medical-records")
    suspend fun uploadMedicalRecord(
        @Path("profileId") profileId: String,
        @Part file: MultipartBody.Part,
        @Part("title") title: RequestBody,
        @Part("category") category: RequestBody,
    ): MedicalRecordDocument
}
