/*
 * Gives read access to another user's shared health profile by calling the glucose, medical-record
 * and share repositories or the ApiClient services with a share id. Every suspend method uses the
 * same guard: it rethrows CancellationException, and for other throwables it either rethrows or
 * logs a warning and returns an empty fallback (null, an empty list or a default DTO), depending
 * on shouldSoftFailApi. A single instance built from the application context is shared through
 * get, and the repositories it depends on are fetched once when that instance is built.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.util.Log

import com.zenladex.ddot.AppDateTime
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpRecord
import com.zenladex.ddot.api.models.DietLogRecord
import com.zenladex.ddot.api.models.ExerciseLogRecord
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.LatestReading
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.StepsRecord
import com.zenladex.ddot.api.models.SummaryResponse
import com.zenladex.ddot.api.models.TrendPoint
import com.zenladex.ddot.data.MedicalRecordDocument

import java.util.concurrent.CancellationException

/**
 * The private constructor means instances come only from get in the companion object.
 */
class SharedProfileRepository private constructor(context: Context) {
    /**
     * Keeping the application context stops this long-lived singleton from holding on to an
     * Activity or other shorter-lived context.
     */
    private val appContext: Context = context.applicationContext

    /**
     * This is a getter, not a stored value, so each call reads whatever service ApiClient exposes
     * at that moment.
     */
    private val sharedProfileService
        get() = ApiClient.sharedProfileService

    private val alertSettingsService
        get() = ApiClient.alertSettingsService

    /**
     * These three repositories are resolved once, at construction, with the application context.
     */
    private val glucoseRepository = GlucoseRepository.get(appContext)
    private val medicalRecordsRepository = MedicalRecordsRepository.get(appContext)
    private val shareRepository = ShareRepository.get(appContext)

    /**
     * A null result can mean either that there is no latest reading or that the request
     * soft-failed, and callers cannot tell which.
     */
    suspend fun getLatestReading(shareId: String): LatestReading? = try {
        glucoseRepository.getSharedLatestReading(shareId)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // CancellationException is caught first so the broad Throwable catch never swallows
        // coroutine cancellation; only errors that shouldSoftFailApi accepts turn into a fallback.
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        null
    }

    /**
     * The defaults are a limit of 50, a window of "24h" and page 1, and they are passed through
     * unchanged.
     */
    suspend fun getReadings(shareId: String, limit: Int = 50, window: String = "24h", page: Int = 1): List<GlucoseReading> = try {
        glucoseRepository.getSharedReadings(shareId, limit, window, page)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getMedicalRecords(shareId: String): List<MedicalRecordDocument> = try {
        medicalRecordsRepository.listSharedMedicalRecords(shareId)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getIncomingShare(shareId: String): ShareDto? = try {
        // Fetches the whole incoming-share list and filters it here by id, so an unknown id gives
        // null just as a soft failure does.
        shareRepository.listIncomingShares().firstOrNull { it.id == shareId }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        null
    }

    /**
     * When the call soft-fails, a default-constructed SummaryResponse is returned instead of null,
     * so callers always receive an object.
     */
    suspend fun getSummary(shareId: String, window: String = "24h"): SummaryResponse = try {
        sharedProfileService.getGlucoseSummary(shareId, window)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        SummaryResponse()
    }

    suspend fun getTrends(shareId: String): List<TrendPoint> = try {
        // Only the points list is kept from the trend response.
        sharedProfileService.getGlucoseTrends(shareId).points
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getBmiRecords(shareId: String): List<BmiRecord> = try {
        // Each of these record endpoints unwraps its response's records list and falls back to an
        // empty list.
        sharedProfileService.getBmi(shareId).records
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getBloodPressureRecords(shareId: String): List<BpRecord> = try {
        sharedProfileService.getBloodPressure(shareId).records
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getStepsRecords(shareId: String): List<StepsRecord> = try {
        sharedProfileService.getSteps(shareId).records
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getDietRecords(shareId: String): List<DietLogRecord> = try {
        sharedProfileService.getDiet(shareId).records
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    suspend fun getExerciseRecords(shareId: String): List<ExerciseLogRecord> = try {
        sharedProfileService.getExercise(shareId).records
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        emptyList()
    }

    /**
     * For readings recorded at 10:00 and 10:05 the result is the 10:05 reading. An empty list
     * gives null. If no timestamp parses, every key is Long.MIN_VALUE and maxByOrNull returns the
     * first reading.
     */
    suspend fun getActiveSensorSummary(shareId: String): LatestReading? = try {
        // Most recent reading; unparseable timestamps sort first.
        sharedProfileService.getActiveSensorSummary(shareId).readings.maxByOrNull { r ->
            AppDateTime.parseApiUtc(r.recordedAt)?.time ?: Long.MIN_VALUE
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (!t.shouldSoftFailApi()) throw t
        Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
        null
    }

    /**
     * A null or blank id skips the network call entirely and returns the default settings.
     */
    suspend fun getAlertSettings(sharedProfileId: String?): AlertSettingsDto = if (!sharedProfileId.isNullOrBlank()) {
        // The fallback is built before the call so that a soft failure returns the same default as
        // the blank-id branch.
        val safeDefault = AlertSettingsDto()
        try {
            alertSettingsService.getAlertSettings(sharedProfileId)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            if (!t.shouldSoftFailApi()) throw t
            Log.w(TAG, "soft-fail ${t.javaClass.simpleName}: ${t.message}")
            safeDefault
        }
    } else {
        AlertSettingsDto()
    }

    companion object {
        private const val TAG = "SharedProfileRepo"

        @Volatile
        private var instance: SharedProfileRepository? = null

        fun get(context: Context): SharedProfileRepository {
            return instance ?: synchronized(this) {
                instance ?: SharedProfileRepository(context).also { instance = it }
            }
        }
    }
}
