/*
 * Fetches and submits glucose data through the API client's glucose service, both for the
 * signed-in user's primary profile and for profiles reached by a share id. Each own-profile call
 * first asks AuthRepository for the primary profile id and throws IllegalStateException when there
 * is none; the shared calls skip that lookup. Outgoing dates become UTC ISO-8601 strings with
 * milliseconds, reading-time choices become fixed uppercase codes, and blank optional strings are
 * sent as null. The companion's get hands out one instance per process.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.ReadingTimeUi
import com.zenladex.ddot.api.models.D3BulkReadingItem
import com.zenladex.ddot.api.models.GlucoseBulkUploadRequest
import com.zenladex.ddot.api.models.GlucoseBulkUploadResponse
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.LatestReading
import com.zenladex.ddot.api.models.ManualGlucoseEntryRequest
import com.zenladex.ddot.api.models.ManualGlucoseEntryResponse
import com.zenladex.ddot.api.models.ReadingsResponse
import com.zenladex.ddot.api.services.GlucoseApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Maps each UI reading-time choice to the code sent with manual entries; this when has no else
 * branch, so a new ReadingTimeUi value will not compile until it gets a code here.
 */
private val ReadingTimeUi.apiValue: String
    get() =
        when (this) {
            ReadingTimeUi.Fasting -> "FASTING"
            ReadingTimeUi.PostBreakfast -> "POST_BREAKFAST"
            ReadingTimeUi.PostLunch -> "POST_LUNCH"
            ReadingTimeUi.PreLunch -> "PRE_LUNCH"
            ReadingTimeUi.PreDinner -> "PRE_DINNER"
            ReadingTimeUi.PostDinner -> "POST_DINNER"
            ReadingTimeUi.Random -> "RANDOM"
            ReadingTimeUi.ThreeAm -> "THREE_AM"
        }

class GlucoseRepository private constructor(context: Context) {

    /**
     * Keeps the application context so the long-lived singleton does not hold on to the context
     * passed to get.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)

    /**
     * Resolved through a getter on each access, so every call uses whatever
     * ApiClient.glucoseService holds at that moment.
     */
    private val service: GlucoseApiService
        get() = ApiClient.glucoseService

    /**
     * Returns only the readings list from getReadingsPage; callers that need the rest of the
     * response should call that method instead.
     */
    suspend fun getReadings(
        limit: Int = 100,
        deviceId: String? = null,
        from: Date? = null,
        to: Date? = null,
        page: Int = 1,
        window: String? = null,
    ): List<GlucoseReading> =
        getReadingsPage(
            limit = limit,
            deviceId = deviceId,
            from = from,
            to = to,
            page = page,
            window = window,
        ).readings

    suspend fun getReadingsPage(
        limit: Int = 100,
        deviceId: String? = null,
        from: Date? = null,
        to: Date? = null,
        page: Int = 1,
        window: String? = null,
    ): ReadingsResponse {
        val profileId =
            authRepository.getPrimaryProfileId()
                ?: throw IllegalStateException("Profile not found.")
        // A blank deviceId is sent as null, and from and to are formatted in UTC by isoDateTime.
        return service.getReadings(
            profileId = profileId,
            deviceId = deviceId?.takeIf { it.isNotBlank() },
            from = from?.let { isoDateTime(it) },
            to = to?.let { isoDateTime(it) },
            window = window,
            page = page,
            limit = limit,
        )
    }

    suspend fun getLatestReading(): LatestReading? {
        val profileId =
            authRepository.getPrimaryProfileId()
                ?: throw IllegalStateException("Profile not found.")
        // Only the first reading in the response is returned, and an empty list gives null rather
        // than an error.
        return service.getLatestReading(profileId).readings.firstOrNull()
    }

    suspend fun getSharedLatestReading(shareId: String): LatestReading? =
        service.getSharedProfileLatest(shareId).readings.firstOrNull()

    /**
     * The window defaults to "24h" here, while getReadings sends null when no window is given.
     */
    suspend fun getSharedReadings(
        shareId: String,
        limit: Int = 100,
        window: String = "24h",
        page: Int = 1,
    ): List<GlucoseReading> =
        service.getSharedProfileReadings(
            shareId = shareId,
            window = window,
            page = page,
            limit = limit,
        ).readings

    suspend fun createManualReading(
        glucoseMgdl: Int,
        recordedAt: Date,
        readingType: ReadingTimeUi,
        deviceId: String? = null,
        notes: String? = null,
    ): ManualGlucoseEntryResponse {
        val profileId =
            authRepository.getPrimaryProfileId()
                ?: throw IllegalStateException("Profile not found.")
        // recordedAt is sent in UTC whatever the device time zone is, and blank notes or deviceId
        // become null.
        return service.createManualReading(
            ManualGlucoseEntryRequest(
                profileId = profileId,
                glucoseMgdl = glucoseMgdl,
                recordedAt = isoDateTime(recordedAt),
                readingType = readingType.apiValue,
                notes = notes?.takeIf { it.isNotBlank() },
                deviceId = deviceId?.takeIf { it.isNotBlank() },
            ),
        )
    }

    suspend fun uploadBleReadings(
        deviceId: String,
        sessionId: String,
        readings: List<D3BulkReadingItem>,
    ): GlucoseBulkUploadResponse {
        val profileId =
            authRepository.getPrimaryProfileId()
                ?: throw IllegalStateException("Profile not found.")
        // Unlike the other calls, deviceId is passed through as given, even when it is blank.
        return service.bulkUploadReadings(
            GlucoseBulkUploadRequest(
                profileId = profileId,
                deviceId = deviceId,
                sessionId = sessionId,
                readings = readings,
            ),
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: GlucoseRepository? = null

        fun get(context: Context): GlucoseRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: GlucoseRepository(context).also { INSTANCE = it }
            }

        private fun isoDateTime(date: Date): String {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
            // literal 'Z' is only correct because the next line sets UTC; for example,
            // 14:05:09.123 local time in UTC+2 comes out as T12:05:09.123Z.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }
    }
}
