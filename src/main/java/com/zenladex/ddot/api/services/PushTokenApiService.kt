/*
 * Declares the Retrofit suspend endpoints that register and delete the current user's push token,
 * both at users/me/push-token.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.DeletePushTokenRequest
import com.zenladex.ddot.api.models.DeletePushTokenResponse
import com.zenladex.ddot.api.models.RegisterPushTokenRequest
import com.zenladex.ddot.api.models.RegisterPushTokenResponse
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST

interface PushTokenApiService {

    @POST("users/me/push-token")
    suspend fun registerPushToken(
        @Body request: RegisterPushTokenRequest
    ): RegisterPushTokenResponse

    /**
     * The generic HTTP annotation is needed because this DELETE sends a body, which hasBody = true
     * permits.
     */
    @HTTP(method = "DELETE", path = "users/me/push-token", hasBody = true)
    suspend fun deletePushToken(
        @Body request: DeletePushTokenRequest
    ): DeletePushTokenResponse
}
