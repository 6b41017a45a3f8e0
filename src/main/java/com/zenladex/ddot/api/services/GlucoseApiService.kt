/*
 * Reads and writes a profile's glucose readings, and reads readings of a shared profile addressed
 * by shareId. The owned and shared read paths return the same ReadingsResponse and
 * LatestReadingResponse types, so one parser serves both.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.GlucoseBulkUploadRequest
import com.zenladex.ddot.api.models.GlucoseBulkUploadResponse
import com.zenladex.ddot.api.models.LatestReadingResponse
import com.zenladex.ddot.api.models.ManualGlucoseEntryRequest
import com.zenladex.ddot.api.models.ManualGlucoseEntryResponse
import com.zenladex.ddot.api.models.ReadingsResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GlucoseApiService {

    /**
     * Only profile_id is required. Null filters are dropped from the query, while page and limit
     * are always sent. For example, getReadings("p1", window = "24h") requests
     * glucose/readings?profile_id=p1&window=24h&page=1&limit=100.
     */
    @GET("glucose/readings")
    suspend fun getReadings(
        @Query("profile_id") profileId: String,
        @Query("device_id") deviceId: String? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("window") window: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
    ): ReadingsResponse

    @GET("glucose/latest")
    suspend fun getLatestReading(
        @Query("profile_id") profileId: String,
        @Query("device_id") deviceId: String? = null,
    ): LatestReadingResponse

    @POST("glucose/readings/bulk")
    suspend fun bulkUploadReadings(
        @Body request: GlucoseBulkUploadRequest,
    ): GlucoseBulkUploadResponse

    @POST("glucose/readings/manual")
    suspend fun createManualReading(
        @Body request: ManualGlucoseEntryRequest,
    ): ManualGlucoseEntryResponse

    @GET("shared-profiles/{shareId}/glucose/latest")
    suspend fun getSharedProfileLatest(
        @Path("shareId") shareId: String,
    ): LatestReadingResponse

    /**
     * Unlike getReadings, window defaults to 24h here and so is always sent. No from/to range or
     * device filter exists on the shared path.
     */
    @GET("shared-profiles/{shareId}/glucose/readings")
    suspend fun getSharedProfileReadings(
        @Path("shareId") shareId: String,
        @Query("window") window: String = "24h",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
    ): ReadingsResponse
}
