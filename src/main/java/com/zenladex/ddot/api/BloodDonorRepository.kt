/*
 * Wraps the blood-donor API service as one shared instance per process and turns screen-level
 * inputs into request models. Most methods pass straight through to the service. upsertMe first
 * looks up the primary profile id from AuthRepository, and updateMe carries the owner's version.
 * Both fix location to country "IN" at pincode precision. search clamps radius and limit before
 * calling.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.api.models.BloodDonorAvailabilityRequest
import com.zenladex.ddot.api.models.BloodDonorBlockResponse
import com.zenladex.ddot.api.models.BloodDonorConsentAcceptance
import com.zenladex.ddot.api.models.BloodDonorConsentContent
import com.zenladex.ddot.api.models.BloodDonorContactRevealResponse
import com.zenladex.ddot.api.models.BloodDonorLocationInput
import com.zenladex.ddot.api.models.BloodDonorOwnerProfile
import com.zenladex.ddot.api.models.BloodDonorReportResponse
import com.zenladex.ddot.api.models.BloodDonorSearchResponse
import com.zenladex.ddot.api.models.BloodDonorWithdrawResponse
import com.zenladex.ddot.api.models.DonorBloodGroup
import com.zenladex.ddot.api.models.DonorReportReason
import com.zenladex.ddot.api.models.ReportBloodDonorRequest
import com.zenladex.ddot.api.models.RevealBloodDonorContactRequest
import com.zenladex.ddot.api.models.UpdateBloodDonorRequest
import com.zenladex.ddot.api.models.UpsertBloodDonorRequest
import com.zenladex.ddot.api.services.BloodDonorApiService

/**
 * The constructor is private, so callers obtain the shared instance through get in the companion
 * object.
 */
class BloodDonorRepository private constructor(context: Context) {

    /**
     * Only the application context is held, so the long-lived singleton does not keep a
     * short-lived context such as an Activity alive.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)

    /**
     * The getter reads ApiClient.bloodDonorService on every access instead of storing it, so each
     * call uses whatever service ApiClient currently exposes.
     */
    private val service: BloodDonorApiService
        get() = ApiClient.bloodDonorService

    // ─── Consent ────────────────────────────────────────────────────────────

    suspend fun getConsent(): BloodDonorConsentContent = service.getConsent()

    // ─── Profile ────────────────────────────────────────────────────────────

    suspend fun getMe(): BloodDonorOwnerProfile = service.getMe()

    // ─── Upsert ─────────────────────────────────────────────────────────────

    suspend fun upsertMe(
        bloodGroup: DonorBloodGroup,
        city: String?,
        state: String?,
        pincode: String?,
        sharePhoneNumber: Boolean,
        isAvailable: Boolean,
        consentVersion: String?
    ): BloodDonorOwnerProfile {
        // Fails with IllegalStateException before any network call when no primary profile id is
        // available.
        val profileId = authRepository.getPrimaryProfileId()
            ?: throw IllegalStateException("Profile not found.")

        // locationOptIn and consent acceptance are always true here. Blank pincode and state
        // become null, while city is sent exactly as given, so "  " for pincode is sent as null
        // but "  " for city is sent unchanged.
        val request = UpsertBloodDonorRequest(
            profileId = profileId,
            bloodGroup = bloodGroup.apiValue,
            isAvailable = isAvailable,
            locationOptIn = true,
            sharePhoneNumber = sharePhoneNumber,
            contactPreference = "PHONE",
            location = BloodDonorLocationInput(
                pincode = pincode?.takeIf { it.isNotBlank() },
                city = city,
                state = state?.takeIf { it.isNotBlank() },
                country = "IN",
                precisionMode = "PINCODE"
            ),
            consent = BloodDonorConsentAcceptance(
                accepted = true,
                version = consentVersion
            )
        )
        // Returns the profile as the server sends it back, not a locally built copy.
        return service.upsertMe(request)
    }

    // ─── Update preferences ────────────────────────────────────────────────

    suspend fun updateMe(
        owner: BloodDonorOwnerProfile,
        bloodGroup: DonorBloodGroup,
        city: String?,
        state: String?,
        pincode: String?,
        sharePhoneNumber: Boolean,
        isAvailable: Boolean
    ): BloodDonorOwnerProfile {
        // Unlike upsertMe, no profileId, contactPreference or consent is sent; owner.version is
        // passed through from the profile the caller last loaded.
        return service.updateMe(
            UpdateBloodDonorRequest(
                bloodGroup = bloodGroup.apiValue,
                isAvailable = isAvailable,
                locationOptIn = true,
                sharePhoneNumber = sharePhoneNumber,
                location = BloodDonorLocationInput(
                    pincode = pincode?.takeIf { it.isNotBlank() },
                    city = city,
                    state = state?.takeIf { it.isNotBlank() },
                    country = "IN",
                    precisionMode = "PINCODE"
                ),
                version = owner.version
            )
        )
    }

    // ─── Availability toggle ───────────────────────────────────────────────

    suspend fun setAvailability(isAvailable: Boolean): BloodDonorOwnerProfile =
        service.setAvailability(BloodDonorAvailabilityRequest(isAvailable = isAvailable))

    // ─── Pause / Withdraw ──────────────────────────────────────────────────

    suspend fun pause(): BloodDonorOwnerProfile = service.pause()

    suspend fun withdraw(): BloodDonorWithdrawResponse = service.withdraw()

    // ─── Search ────────────────────────────────────────────────────────────

    suspend fun search(
        bloodGroup: DonorBloodGroup,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusKm: Double? = null,
        pincode: String? = null,
        city: String? = null,
        limit: Int = 30,
        includeCompatible: Boolean = true
    ): BloodDonorSearchResponse {
        // radiusKm is clamped to 1–100 only when present, so 250.0 becomes 100.0, 0.5 becomes 1.0,
        // and null stays null. limit is clamped to 1–50, so the default 30 is unchanged, 0 becomes
        // 1 and 80 becomes 50.
        return service.search(
            bloodGroup = bloodGroup.apiValue,
            latitude = latitude,
            longitude = longitude,
            radiusKm = radiusKm?.coerceIn(1.0, 100.0),
            pincode = pincode,
            city = city,
            limit = limit.coerceIn(1, 50),
            includeCompatible = includeCompatible
        )
    }

    // ─── Contact reveal ────────────────────────────────────────────────────

    suspend fun revealContact(donorId: String): BloodDonorContactRevealResponse =
        service.revealContact(
            donorId,
            RevealBloodDonorContactRequest()
        )

    // ─── Block / Report ────────────────────────────────────────────────────

    suspend fun blockDonor(donorId: String): BloodDonorBlockResponse =
        service.blockDonor(donorId)

    /**
     * The enum reason is sent as its apiValue string.
     */
    suspend fun reportDonor(donorId: String, reason: DonorReportReason): BloodDonorReportResponse =
        service.reportDonor(
            donorId,
            ReportBloodDonorRequest(reason = reason.apiValue)
        )

    companion object {
        // @Volatile makes an instance written by one thread visible to others that read it outside
        // the lock.
        @Volatile private var instance: BloodDonorRepository? = null

        // Double-checked locking: the first null check skips the lock once the instance exists.
        // The second check inside synchronized stops two racing callers from each creating one.
        // Only the first caller's context is ever used.
        fun get(context: Context): BloodDonorRepository =
            instance ?: synchronized(this) {
                instance ?: BloodDonorRepository(context).also { instance = it }
            }
    }
}
