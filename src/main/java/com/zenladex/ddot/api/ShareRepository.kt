/*
 * Wraps share-related network calls behind one process-wide repository, obtained through get,
 * which builds a single instance lazily with double-checked locking on a volatile field. Each
 * method forwards to the share service read from ApiClient. The five state-change actions pass
 * their raw JSON replies through decodeShareActionResponse with one shared Gson. Creating a share
 * also needs the primary profile id from AuthRepository.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.CreateShareRequest
import com.zenladex.ddot.api.models.MatchUserItem
import com.zenladex.ddot.api.models.MatchUsersRequest
import com.zenladex.ddot.api.models.ShareActionReasonRequest
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.SharePermissionsDto
import com.zenladex.ddot.api.models.UpdateShareRequest
import com.zenladex.ddot.api.models.decodeShareActionResponse
import com.zenladex.ddot.api.services.ShareApiService
import com.google.gson.Gson
import com.google.gson.JsonElement

class ShareRepository private constructor(context: Context) {
    /**
     * The application context is kept so the long-lived singleton does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    private val gson = Gson()

    suspend fun matchUser(phoneNumber: String): MatchUserItem? {
        val response = shareService.matchUsers(MatchUsersRequest(phoneNumbers = listOf(phoneNumber)))
        // Only one number is sent, so firstOrNull gives that number's match, or null when the
        // response lists none.
        return response.matches.firstOrNull()
    }

    suspend fun createFullProfileShare(
        recipientUserId: String,
        relationship: String,
        permissions: SharePermissionsDto = SharePermissionsDto()
    ): ShareDto {
        // Fails before any request is made when getPrimaryProfileId returns null.
        val profileId = authRepository.getPrimaryProfileId() ?: throw IllegalStateException("Profile not found.")
        return shareService.createShare(
            CreateShareRequest(
                profileId = profileId,
                ownerDdotUid = recipientUserId,
                relationship = relationship,
                permissions = permissions
            )
        )
    }

    suspend fun listOutgoingShares(): List<ShareDto> {
        return shareService.listOutgoingShares().shares
    }

    suspend fun listIncomingShares(): List<ShareDto> {
        return shareService.listIncomingShares().shares
    }

    suspend fun updateShare(shareId: String, permissions: SharePermissionsDto): ShareDto {
        return shareService.updateShare(shareId, UpdateShareRequest(permissions = permissions))
    }

    suspend fun acceptShare(shareId: String): ShareDto {
        return decodeAction(shareService.acceptShare(shareId))
    }

    /**
     * Reject defaults its reason to "NOT_NEEDED", while remove, revoke and cancel pass a null
     * reason unless one is given.
     */
    suspend fun rejectShare(shareId: String, reason: String = "NOT_NEEDED"): ShareDto {
        return decodeAction(shareService.rejectShare(shareId, ShareActionReasonRequest(reason)))
    }

    suspend fun removeShare(shareId: String, reason: String? = null): ShareDto {
        return decodeAction(shareService.removeShare(shareId, ShareActionReasonRequest(reason)))
    }

    suspend fun revokeShare(shareId: String, reason: String? = null): ShareDto {
        return decodeAction(shareService.revokeShare(shareId, ShareActionReasonRequest(reason)))
    }

    suspend fun cancelShare(shareId: String, reason: String? = null): ShareDto {
        return decodeAction(shareService.cancelShare(shareId, ShareActionReasonRequest(reason)))
    }

    private fun decodeAction(element: JsonElement): ShareDto {
        return decodeShareActionResponse(element, gson)
    }

    /**
     * As a getter, this reads ApiClient.shareService again on every access instead of caching it.
     */
    private val shareService: ShareApiService
        get() = ApiClient.shareService

    companion object {
        @Volatile
        private var INSTANCE: ShareRepository? = null

        fun get(context: Context): ShareRepository {
            // The first read skips the lock, and the second check inside the lock ensures only one
            // instance is built. The context from the first call is used, and contexts from later
            // calls are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ShareRepository(context).also { INSTANCE = it }
            }
        }
    }
}
