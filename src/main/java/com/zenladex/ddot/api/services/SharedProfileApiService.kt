/*
 * Declares the Retrofit suspend GET endpoints that read health data through a share. Each endpoint
 * is addressed by shareId under shared-profiles/{shareId}. They cover glucose summary and trends,
 * the active sensor summary, and blood pressure, BMI, diet, steps and exercise data. Each call
 * returns its own response model. Only the glucose summary takes a query parameter.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.BmiListResponse
import com.zenladex.ddot.api.models.BpListResponse
import com.zenladex.ddot.api.models.DietLogListResponse
import com.zenladex.ddot.api.models.ExerciseLogListResponse
import com.zenladex.ddot.api.models.LatestReadingResponse
import com.zenladex.ddot.api.models.StepsListResponse
import com.zenladex.ddot.api.models.SummaryResponse
import com.zenladex.ddot.api.models.TrendsResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SharedProfileApiService {

    /**
     * When window is omitted, the request becomes e.g.
     * shared-profiles/abc/glucose/summary?window=24h. Any other string is sent as given.
     */
    @GET("shared-profiles/{shareId}/glucose/summary")
    suspend fun getGlucoseSummary(
        @Path("shareId") shareId: String,
        @Query("window") window: String = "24h"
    ): SummaryResponse

    @GET("shared-profiles/{shareId}/glucose/trends")
    suspend fun getGlucoseTrends(
        @Path("shareId") shareId: String
    ): TrendsResponse

    /**
     * The active sensor summary is read into LatestReadingResponse, not a summary-specific model.
     */
    @GET("shared-profiles/{shareId}/active-sensor-summary")
    suspend fun getActiveSensorSummary(
        @Path("shareId") shareId: String
    ): LatestReadingResponse

    @GET("shared-profiles/{shareId}/blood-pressure")
    suspend fun getBloodPressure(
        @Path("shareId") shareId: String
    ): BpListResponse

    @GET("shared-profiles/{shareId}/bmi")
    suspend fun getBmi(
        @Path("shareId") shareId: String
    ): BmiListResponse

    @GET("shared-profiles/{shareId}/diet")
    suspend fun getDiet(
        @Path("shareId") shareId: String
    ): DietLogListResponse

    @GET("shared-profiles/{shareId}/steps")
    suspend fun getSteps(
        @Path("shareId") shareId: String
    ): StepsListResponse

    @GET("shared-profiles/{shareId}/exercise")
    suspend fun getExercise(
        @Path("shareId") shareId: String
    ): ExerciseLogListResponse
}
