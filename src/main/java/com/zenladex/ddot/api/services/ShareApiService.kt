/*
 * Declares the Retrofit suspend endpoints for sharing. They match contacts to users, create a
 * share, list incoming and outgoing shares, and update a share. They also move a share by its
 * shareId through the accept, reject, cancel, revoke and remove actions. The action endpoints
 * return a raw JsonElement rather than a typed model.
 */
package com.zenladex.ddot.api.services

import com.zenladex.ddot.api.models.CreateShareRequest
import com.zenladex.ddot.api.models.IncomingSharesResponse
import com.zenladex.ddot.api.models.MatchUsersRequest
import com.zenladex.ddot.api.models.MatchUsersResponse
import com.zenladex.ddot.api.models.OutgoingSharesResponse
import com.zenladex.ddot.api.models.ShareActionReasonRequest
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.UpdateShareRequest
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ShareApiService {

    @POST("contacts/match-users")
    suspend fun matchUsers(
        @Body request: MatchUsersRequest
    ): MatchUsersResponse

    @POST("shares")
    suspend fun createShare(
        @Body request: CreateShareRequest
    ): ShareDto

    @GET("shares/incoming")
    suspend fun listIncomingShares(): IncomingSharesResponse

    @GET("shares/outgoing")
    suspend fun listOutgoingShares(): OutgoingSharesResponse

    /**
     * shareId fills the path segment, the body carries the changes, and the updated ShareDto is
     * returned.
     */
    @PUT("shares/{shareId}")
    suspend fun updateShare(
        @Path("shareId") shareId: String,
        @Body request: UpdateShareRequest
    ): ShareDto

    /**
     * Unlike the other actions, accept sends no body at all.
     */
    @POST("shares/{shareId}/accept")
    suspend fun acceptShare(
        @Path("shareId") shareId: String
    ): JsonElement

    /**
     * The default argument sends a ShareActionReasonRequest built with its own defaults, so
     * callers may leave out a reason. Cancel, revoke and remove follow the same pattern.
     */
    @POST("shares/{shareId}/reject")
    suspend fun rejectShare(
        @Path("shareId") shareId: String,
        @Body body: ShareActionReasonRequest = ShareActionReasonRequest()
    ): JsonElement

    @POST("shares/{shareId}/cancel")
    suspend fun cancelShare(
        @Path("shareId") shareId: String,
        @Body body: ShareActionReasonRequest = ShareActionReasonRequest()
    ): JsonElement

    @POST("shares/{shareId}/revoke")
    suspend fun revokeShare(
        @Path("shareId") shareId: String,
        @Body body: ShareActionReasonRequest = ShareActionReasonRequest()
    ): JsonElement

    @POST("shares/{shareId}/remove")
    suspend fun removeShare(
        @Path("shareId") shareId: String,
        @Body body: ShareActionReasonRequest = ShareActionReasonRequest()
    ): JsonElement
}
