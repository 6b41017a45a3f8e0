/*
 * Wraps the authentication and profile API calls and keeps a small local cache of the signed-in
 * user's name, photo URL and primary profile id, both in memory and in a private SharedPreferences
 * file. Sign-in runs sendOtp and then verifyOtp, which stores the session, syncs the push token
 * and logs the login. The profile calls refresh the cache and push the resolved photo URL into a
 * StateFlow that the UI can observe. logout tears down services and clears every cache and the
 * session. One shared instance comes from get.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.net.Uri
import com.zenladex.ddot.D3ConnectionForegroundService
import com.zenladex.ddot.DdotPrefs
import com.zenladex.ddot.FcmTokenManager
import com.zenladex.ddot.GlucoseLiveActivityManager
import com.zenladex.ddot.LanguageOption
import com.zenladex.ddot.LegalAcceptanceStore
import com.zenladex.ddot.SensorStatusStore
import com.zenladex.ddot.api.models.AndroidDeviceInfo
import com.zenladex.ddot.api.models.CurrentUserResponse
import com.zenladex.ddot.api.models.GetProfilesResponse
import com.zenladex.ddot.api.models.LogoutRequest
import com.zenladex.ddot.api.models.ProfileDto
import com.zenladex.ddot.api.models.ProfilePhotoResponse
import com.zenladex.ddot.api.models.SendOtpRequest
import com.zenladex.ddot.api.models.SendOtpResponse
import com.zenladex.ddot.api.models.UpsertProfileRequest
import com.zenladex.ddot.api.models.UpsertProfileResponse
import com.zenladex.ddot.api.models.VerifyOtpRequest
import com.zenladex.ddot.api.models.VerifyOtpResponse
import com.zenladex.ddot.api.services.AuthApiService
import com.zenladex.ddot.compressProfilePhoto
import com.zenladex.ddot.logging.DDotAuditLogger
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The constructor is private, so callers go through get, and every caller shares one cache and one
 * mutex.
 */
class AuthRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val sessionStore = AuthSessionStore.get(appContext)
    private val prefs = DdotPrefs(appContext)
    private val legalAcceptanceStore = LegalAcceptanceStore(appContext)
    /**
     * This file holds only the cached name, photo URL and primary profile id, which is why logout
     * can remove those keys without touching other preferences.
     */
    private val userCachePrefs = appContext.getSharedPreferences(USER_CACHE_PREFS, Context.MODE_PRIVATE)
    /**
     * Only serialises the network fetch inside getPrimaryProfileId; the other methods write the
     * cached id without taking it.
     */
    private val primaryProfileIdMutex = Mutex()

    /**
     * Seeded from prefs at construction; volatile so the lock-free read in getPrimaryProfileId
     * sees writes made on other threads.
     */
    @Volatile
    private var cachedPrimaryProfileId: String? =
        userCachePrefs.getString(KEY_PRIMARY_PROFILE_ID, null).nonBlank()

    /**
     * Trims and maps null or blank to null, e.g. "  abc " becomes "abc" and "   " becomes null.
     */
    private fun String?.nonBlank(): String? =
        this?.trim()?.takeIf { it.isNotBlank() }

    /**
     * A blank name is written as null, and putString with null removes the key, so
     * getCachedCurrentUserName then returns null.
     */
    private fun cacheCurrentUserName(name: String?) {
        val cleaned = name?.trim().orEmpty()
        userCachePrefs.edit()
            .putString(KEY_CURRENT_USER_NAME, cleaned.takeIf { it.isNotBlank() })
            .apply()
    }

    fun getCachedCurrentUserName(): String? =
        userCachePrefs.getString(KEY_CURRENT_USER_NAME, null).nonBlank()

    private fun cacheCurrentUserPhotoUrl(url: String?) {
        userCachePrefs.edit()
            .putString(KEY_CURRENT_USER_PHOTO_URL, url.nonBlank())
            .apply()
    }

    private fun sanitizeCachedPhotoUrl(url: String): String {
        // Cached presigned URLs may carry a v= query parameter; strip it and keep the rest of the URL.
        if (!url.isPresignedStorageUrl()) return url
        val cleaned = Regex("[?&]v=[^&#]*").replace(url) { match ->
            if (match.value.startsWith("?")) "?" else ""
        }
        return cleaned
            .replace("?&", "?")
            .removeSuffix("?")
    }

    /**
     * Adds the version as a cache-busting token; a blank version leaves the URL as is. A URL that
     * already has a '#' is returned unchanged, so a fragment token is never added twice.
     */
    private fun appendVersionToken(url: String, version: String?): String {
        val cleanVersion = version.nonBlank() ?: return url
        if (url.contains('#')) return url
        val encodedVersion = URLEncoder.encode(cleanVersion, StandardCharsets.UTF_8.name())
        return if (url.isPresignedStorageUrl()) {
            "$url#v=$encodedVersion"
        } else {
            val separator = if (url.contains("?")) "&" else "?"
            "$url${separator}v=$encodedVersion"
        }
    }

    /**
     * Picks the first non-blank of rawUrl, profilePhotoUrl and photo, and versions it with
     * updatedAt; returns null when all three are blank.
     */
    private fun resolveProfilePhotoUrl(profile: ProfileDto?, rawUrl: String? = null): String? {
        val baseUrl = rawUrl.nonBlank()
            ?: profile?.profilePhotoUrl.nonBlank()
            ?: profile?.photo.nonBlank()
        return baseUrl?.let { appendVersionToken(it, profile?.updatedAt) }
    }

    private val authService: AuthApiService
        get() = ApiClient.authService

    /**
     * The cached URL is stripped of its v= parameter before the first emission.
     */
    private val _currentUserPhotoUrl = MutableStateFlow(
        userCachePrefs.getString(KEY_CURRENT_USER_PHOTO_URL, null)
            .nonBlank()
            ?.let(::sanitizeCachedPhotoUrl)
    )
    val currentUserPhotoUrl: StateFlow<String?> = _currentUserPhotoUrl.asStateFlow()

    fun isAuthenticated(): Boolean = sessionStore.isAuthenticated()

    fun setLocalProfilePhotoPreview(uri: Uri?) {
        // A null or blank URI is ignored. Otherwise the local URI is shown and cached at once,
        // until a later server response replaces it.
        val value = uri?.toString()?.takeIf { it.isNotBlank() } ?: return
        _currentUserPhotoUrl.value = value
        cacheCurrentUserPhotoUrl(value)
    }

    suspend fun sendOtp(
        countryCode: String,
        phoneNumber: String,
        channel: String? = "SMS"
    ): SendOtpResponse =
        authService.sendOtp(
            SendOtpRequest(
                phoneCountryCode = countryCode,
                phoneNumber = phoneNumber,
                channel = channel
            )
        )

    suspend fun verifyOtp(
        countryCode: String,
        phoneNumber: String,
        otp: String
    ): VerifyOtpResponse {
        val response = authService.verifyOtp(
            VerifyOtpRequest(
                phoneCountryCode = countryCode,
                phoneNumber = phoneNumber,
                otp = otp,
                deviceInfo = AndroidDeviceInfo.current()
            )
        )
        // A missing, zero or negative expiresIn falls back to DEFAULT_TOKEN_EXPIRY_SECONDS.
        val expiresInSeconds = response.expiresIn
            ?.toLong()
            ?.takeIf { it > 0L }
            ?: DEFAULT_TOKEN_EXPIRY_SECONDS
        // The session is stored before the push-token sync and the audit logging, so if either of
        // those throws, the session already exists.
        sessionStore.saveAuthSession(response, expiresInSeconds)
        FcmTokenManager.refreshAndSync(appContext)
        DDotAuditLogger.loginSuccess()
        DDotAuditLogger.apiSuccess("auth/verify-otp")
        return response
    }

    suspend fun upsertProfile(
        fullName: String?,
        dateOfBirth: String?,
        gender: String?,
        city: String? = null,
        profilePhotoUrl: String? = null
    ): UpsertProfileResponse {
        // Falls back to English when no language has been selected.
        val language = prefs.getSelectedLanguageSync() ?: LanguageOption.English
        val response = authService.upsertProfile(
            UpsertProfileRequest(
                fullName = fullName,
                dateOfBirth = dateOfBirth,
                gender = gender,
                languageCode = language.code,
                city = city,
                profilePhotoUrl = profilePhotoUrl
            )
        )
        // If the response has no photo, the current value is kept, so a reply without a photo does
        // not blank the avatar.
        val resolvedPhotoUrl =
            resolveProfilePhotoUrl(response.profile)
                ?: _currentUserPhotoUrl.value
        _currentUserPhotoUrl.value = resolvedPhotoUrl
        cacheCurrentUserPhotoUrl(resolvedPhotoUrl)
        // The submitted name is used when the response profile has none; a null profile id clears
        // the cached primary id.
        cacheCurrentUserName(response.profile?.fullName ?: fullName)
        cachePrimaryProfileId(response.profile?.id)
        return response
    }

    suspend fun getProfiles(): GetProfilesResponse {
        val response = authService.getProfiles()
        // The first profile is treated as the primary one; an empty list clears the cached id and
        // name.
        val profile = response.profiles.firstOrNull()
        cachePrimaryProfileId(profile?.id)
        cacheCurrentUserName(profile?.fullName)
        val resolvedPhotoUrl = resolveProfilePhotoUrl(profile)
        // Keeps the previous photo when the primary profile has none, unlike getPrimaryProfile,
        // which overwrites it with null.
        _currentUserPhotoUrl.value = resolvedPhotoUrl ?: _currentUserPhotoUrl.value
        cacheCurrentUserPhotoUrl(_currentUserPhotoUrl.value)
        return response
    }

    /**
     * Errors for which shouldSoftFailApi is true yield null, while others and cancellation are
     * rethrown so coroutine cancellation still propagates.
     */
    suspend fun getPrimaryProfile(): ProfileDto? = try {
        val profile = getProfiles().profiles.firstOrNull()
        _currentUserPhotoUrl.value = resolveProfilePhotoUrl(profile)
        cacheCurrentUserPhotoUrl(_currentUserPhotoUrl.value)
        cacheCurrentUserName(profile?.fullName)
        cachePrimaryProfileId(profile?.id)
        profile
    } catch (e: CancellationException) {
        throw e
    } catch (throwable: Throwable) {
        if (throwable.shouldSoftFailApi()) null else throw throwable
    }

    /**
     * Returns the cached primary profile id; otherwise fetches profiles once under a mutex
     * so concurrent callers do not trigger duplicate requests.
     */
    suspend fun getPrimaryProfileId(): String? {
        // Fast path that skips the lock once an id is cached.
        cachedPrimaryProfileId?.let { return it }
        return primaryProfileIdMutex.withLock {
            // Checks again after taking the lock, because a caller that held it earlier may
            // already have filled the cache.
            cachedPrimaryProfileId?.let { return@withLock it }
            try {
                getProfiles().profiles.firstOrNull()?.id.also { cachePrimaryProfileId(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                // On a soft failure, returns whatever id is cached at that moment instead of
                // throwing.
                if (throwable.shouldSoftFailApi()) cachedPrimaryProfileId else throw throwable
            }
        }
    }

    fun getCachedPrimaryProfileId(): String? = cachedPrimaryProfileId

    /**
     * A blank id is stored as null, clearing the id both in memory and in prefs.
     */
    private fun cachePrimaryProfileId(id: String?) {
        val trimmed = id?.trim()?.takeIf { it.isNotBlank() }
        cachedPrimaryProfileId = trimmed
        userCachePrefs.edit().putString(KEY_PRIMARY_PROFILE_ID, trimmed).apply()
    }

    private fun clearPrimaryProfileIdCache() {
        cachedPrimaryProfileId = null
        userCachePrefs.edit().remove(KEY_PRIMARY_PROFILE_ID).apply()
    }

    suspend fun getCurrentUser(): CurrentUserResponse = authService.getCurrentUser()

    @Throws(FileNotFoundException::class)
    suspend fun uploadProfilePhoto(uri: Uri?): ProfilePhotoResponse {
        // A null URI or a failed compression throws IllegalArgumentException. The size limit is 5
        // * 1024 * 1024 = 5,242,880 bytes, checked after compression.
        val bytes = uri?.let { compressProfilePhoto(appContext, it) } ?: throw IllegalArgumentException("Unable to read or compress image")
        require(bytes.size <= 5 * 1024 * 1024) { "Image too large after compression (max 5 MB)" }
        val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", "photo.jpg", body)
        val response = authService.uploadProfilePhoto(part)
        // The top-level profilePhotoUrl in the response takes precedence over the fields on the
        // profile.
        val resolvedPhotoUrl =
            resolveProfilePhotoUrl(response.profile, rawUrl = response.profilePhotoUrl)
                ?: _currentUserPhotoUrl.value
        _currentUserPhotoUrl.value = resolvedPhotoUrl
        cacheCurrentUserPhotoUrl(resolvedPhotoUrl)
        cacheCurrentUserName(response.profile.fullName)
        cachePrimaryProfileId(response.profile.id)
        return response
    }

    suspend fun syncWelcomeStateFromProfile(): Boolean {
        // Returns false without a network call when signed out; otherwise returns true only if
        // some profile has a non-blank name.
        if (!isAuthenticated()) return false
        return try {
            val profiles = getProfiles().profiles
            val hasProfileSetup = profiles.any { !it.fullName.isNullOrBlank() }
            if (hasProfileSetup) {
                markWelcomeCompleted()
            }
            hasProfileSetup
        } catch (e: CancellationException) {
            // Any other exception marks welcome as completed and returns true, so signed-in users
            // are not sent back through onboarding.
            throw e
        } catch (_: Exception) {
            // API failure is okay; trust auth state
            markWelcomeCompleted()
            true
        }
    }

    /**
     * Sets both the legal acceptances and the welcome flag, which logout resets together.
     */
    suspend fun markWelcomeCompleted() {
        legalAcceptanceStore.markAllAccepted()
        prefs.setHasCompletedWelcome(true)
    }

    suspend fun logout() {
        // Remote steps are wrapped so a failure there does not block the local cleanup that
        // follows.
        runCatching { FcmTokenManager.unregister(appContext) }
        // Must run before clearSession, because it reads the refresh token from the session store.
        runCatching { authService.logout(LogoutRequest(refreshToken = sessionStore.refreshToken)) }
        D3ConnectionForegroundService.stop(appContext)
        GlucoseLiveActivityManager.get(appContext).cancel()
        _currentUserPhotoUrl.value = null
        clearPrimaryProfileIdCache()
        userCachePrefs.edit()
            .remove(KEY_CURRENT_USER_NAME)
            .remove(KEY_CURRENT_USER_PHOTO_URL)
            .apply()
        sessionStore.clearSession()
        SensorStatusStore.get(appContext).clear()
        legalAcceptanceStore.clear()
        prefs.setHasCompletedWelcome(false)
    }

    companion object {
        private const val USER_CACHE_PREFS = "current_user_cache"
        private const val KEY_CURRENT_USER_NAME = "current_user_name"
        private const val KEY_CURRENT_USER_PHOTO_URL = "current_user_photo_url"
        private const val KEY_PRIMARY_PROFILE_ID = "primary_profile_id"
        /**
         * 1,296,000 seconds is 15 days.
         */
        private const val DEFAULT_TOKEN_EXPIRY_SECONDS = 1_296_000L

        @Volatile
        private var INSTANCE: AuthRepository? = null

        /**
         * Double-checked locking: the volatile read avoids locking once the instance is created,
         * and the second check inside synchronized stops two threads from each creating one.
         */
        fun get(context: Context): AuthRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: AuthRepository(context).also { INSTANCE = it }
        }
    }
}
