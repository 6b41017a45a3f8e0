/*
 * Declares two suspending Retrofit calls that read and replace one profile's alert settings. Both
 * use AlertSettingsDto, so an object fetched by the GET can be edited and sent back through the
 * PUT in the same shape.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.AlertSettingsDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Alert settings API — GET/PUT profiles/{profileId}/settings/alerts
 */
interface AlertSettingsApiService {
    @GET("profiles/{profileId}/settings/alerts")
    suspend fun getAlertSettings(
        @Path("profileId") profileId: String
    ): AlertSettingsDto

    @PUT("profiles/{profileId}/settings/alerts")
    suspend fun updateAlertSettings(
        @Path("profileId") profileId: String,
        @Body settings: AlertSettingsDto
    ): AlertSettingsDto
}
