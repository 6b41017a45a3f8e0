/*
 * Maps the blood-donor feature onto suspending Retrofit calls in two groups: the caller's own
 * donor record under blood-donors/me, and actions on another donor addressed by a donorId path
 * segment. Every call on the own record returns the current BloodDonorOwnerProfile except
 * withdraw, so callers can refresh their state straight from the response. Consent text and search
 * are read-only GETs outside both groups.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.BloodDonorAvailabilityRequest
import com.zenladex.ddot.api.models.BloodDonorBlockResponse
import com.zenladex.ddot.api.models.BloodDonorConsentContent
import com.zenladex.ddot.api.models.BloodDonorContactRevealResponse
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.models.BloodDonorReportResponse
import com.zenladex.ddot.api.models.BloodDonorSearchResponse
import com.zenladex.ddot.api.models.BloodDonorWithdrawResponse
import com.zenladex.ddot.api.models.ReportBloodDonorRequest
import com.zenladex.ddot.api.models.RevealBloodDonorContactRequest
import com.zenladex.ddot.api.models.UpdateBloodDonorRequest
import com.zenladex.ddot.api.models.UpsertBloodDonorRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service for the blood-donors endpoints.
 */
interface BloodDonorApiService {

    @GET("blood-donors/consent")
    suspend fun getConsent(): BloodDonorConsentContent

    @GET("blood-donors/me")
    suspend fun getMe(): BloodDonorOwnerProfile

    /**
     * POST and PATCH share this path, and Retrofit picks the HTTP method from the annotation.
     * upsertMe and updateMe differ only in method and request DTO.
     */
    @POST("blood-donors/me")
    suspend fun upsertMe(@Body request: UpsertBloodDonorRequest): BloodDonorOwnerProfile

    @PATCH("blood-donors/me")
    suspend fun updateMe(@Body request: UpdateBloodDonorRequest): BloodDonorOwnerProfile

    @POST("blood-donors/me/availability")
    suspend fun setAvailability(
        @Body request: BloodDonorAvailabilityRequest,
    ): BloodDonorOwnerProfile

    @POST("blood-donors/me/pause")
    suspend fun pause(@Body body: Map<String, String> = emptyMap()): BloodDonorOwnerProfile

    /**
     * The DELETE carries no body and returns a withdraw-specific response instead of the profile.
     */
    @DELETE("blood-donors/me")
    suspend fun withdraw(): BloodDonorWithdrawResponse

    @GET("blood-donors/search")
    suspend fun search(
        @Query("blood_group") bloodGroup: String,
        @Query("latitude") latitude: Double? = null,
        @Query("longitude") longitude: Double? = null,
        @Query("radius_km") radiusKm: Double? = null,
        @Query("pincode") pincode: String? = null,
        @Query("city") city: String? = null,
        @Query("state") state: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("include_compatible") includeCompatible: Boolean? = null,
    ): BloodDonorSearchResponse

    /**
     * This is a POST with a typed request body, unlike the plain GETs above.
     */
    @POST("blood-donors/{donorId}/contact")
    suspend fun revealContact(
        @Path("donorId") donorId: String,
        @Body request: RevealBloodDonorContactRequest,
    ): BloodDonorContactRevealResponse

    /**
     * It uses the same empty-map default body as pause; unblockDonor undoes it with a DELETE on
     * the same path.
     */
    @POST("blood-donors/{donorId}/block")
    suspend fun blockDonor(
        @Path("donorId") donorId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): BloodDonorBlockResponse

    @DELETE("blood-donors/{donorId}/block")
    suspend fun unblockDonor(@Path("donorId") donorId: String): BloodDonorBlockResponse

    /**
     * The report details travel in a required ReportBloodDonorRequest body.
     */
    @POST("blood-donors/{donorId}/report")
    suspend fun reportDonor(
        @Path("donorId") donorId: String,
        @Body request: ReportBloodDonorRequest,
    ): BloodDonorReportResponse
}
