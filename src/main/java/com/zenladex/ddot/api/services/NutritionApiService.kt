/*
 * Declares the nutrition endpoints for one day's summary and that day's meals. Both are keyed by
 * profile, date and timezone, and the timezone is sent alongside the date string.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.NutritionDaySummaryResponse
import com.zenladex.ddot.api.models.NutritionMealsListResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface NutritionApiService {
    @GET("nutrition/day-summary")
    suspend fun getDaySummary(
        @Query("profile_id") profileId: String,
        @Query("date") date: String,
        @Query("timezone") timezone: String,
    ): NutritionDaySummaryResponse

    /**
     * from and to are omitted when null. include_glucose is sent as true unless the caller passes
     * false, and limit defaults to 20.
     */
    @GET("nutrition/meals")
    suspend fun getMeals(
        @Query("profile_id") profileId: String,
        @Query("date") date: String,
        @Query("timezone") timezone: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("include_glucose") includeGlucose: Boolean = true,
    ): NutritionMealsListResponse
}
