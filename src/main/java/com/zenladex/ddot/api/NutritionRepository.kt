/*
 * Fetches a profile's nutrition day summary and saved meals for one calendar date, and polls both
 * until macros show up. getMeals first sends UTC instants that bound the local day, and repeats
 * the request without them if that call throws. loadMealImpactDashboard calls fetchDashboardOnce,
 * which runs both reads concurrently and wraps each outcome in a Result. Later polls merge new
 * successes over earlier ones. A missing profile id is filled from AuthRepository's primary
 * profile, and the companion holds one shared instance plus date and timezone helpers.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.util.Log
import com.zenladex.ddot.api.models.NutritionDaySummaryResponse
import com.zenladex.ddot.api.models.NutritionMealsListResponse
import com.zenladex.ddot.api.services.NutritionApiService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Nutrition reads: day-summary macros plus saved meals for a given date.
 */
class NutritionRepository private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    /**
     * A getter rather than a stored value, so each call reads ApiClient.nutritionService afresh.
     */
    private val nutritionService: NutritionApiService
        get() = ApiClient.nutritionService

    suspend fun getDaySummary(
        profileId: String? = null,
        date: String = todayDateString(),
        timezone: String = resolvedTimezone(),
    ): NutritionDaySummaryResponse {
        // A null profileId falls back to the primary profile, and requireProfileId throws when
        // there is none.
        val pid = profileId ?: requireProfileId()
        return nutritionService.getDaySummary(
            profileId = pid,
            date = date,
            timezone = timezone,
        )
    }

    suspend fun getMeals(
        profileId: String? = null,
        date: String = todayDateString(),
        timezone: String = resolvedTimezone(),
        limit: Int = 20,
        includeGlucose: Boolean = true,
    ): NutritionMealsListResponse {
        val pid = profileId ?: requireProfileId()
        // If dayBoundsIso returns null, the date is bracketed as a UTC day from 00:00:00Z to
        // 23:59:59Z, ignoring the timezone.
        val day = dayBoundsIso(date, timezone) ?: ("${date}T00:00:00Z" to "${date}T23:59:59Z")
        return try {
            nutritionService.getMeals(
                profileId = pid,
                date = date,
                timezone = timezone,
                from = day.first,
                to = day.second,
                limit = limit,
                includeGlucose = includeGlucose,
            )
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller does not trigger the unbounded
            // second request below.
            throw ce
        } catch (_: Exception) {
            // Retry without the day bounds if the bounded request fails.
            nutritionService.getMeals(
                profileId = pid,
                date = date,
                timezone = timezone,
                from = null,
                to = null,
                limit = limit,
                includeGlucose = includeGlucose,
            )
        }
    }

    /**
     * Loads day-summary + meals, then retries every [POLL_DELAY_MS] until macros appear or [pollAttempts] is reached.
     * Results that fail on a retry keep the previous successful value.
     */
    suspend fun loadMealImpactDashboard(
        profileId: String? = null,
        date: String = todayDateString(),
        timezone: String = resolvedTimezone(),
        pollAttempts: Int = DEFAULT_POLL_ATTEMPTS,
    ): MealImpactDashboardRaw {
        val pid = profileId ?: requireProfileId()
        // A value of zero or a negative value still yields one fetch, since it is raised to 1.
        val maxAttempts = pollAttempts.coerceAtLeast(1)
        var last = fetchDashboardOnce(pid, date, timezone)
        logPoll(1, maxAttempts, date, timezone, last)
        for (attempt in 2..maxAttempts) {
            // Polling stops as soon as the merged result has macros, so with macros on the first
            // fetch there is no delay at all.
            if (last.hasMacros()) break
            delay(POLL_DELAY_MS)
            val next = fetchDashboardOnce(pid, date, timezone)
            // A failure on this attempt keeps the earlier Result for that half, so a success is
            // never replaced by a later error.
            last = MealImpactDashboardRaw(
                summary = if (next.summary.isSuccess) next.summary else last.summary,
                meals = if (next.meals.isSuccess) next.meals else last.meals,
            )
            logPoll(attempt, maxAttempts, date, timezone, last)
        }
        return last
    }

    private fun logPoll(
        attempt: Int,
        maxAttempts: Int,
        date: String,
        timezone: String,
        raw: MealImpactDashboardRaw,
    ) {
        // The string "error" is logged when the meals Result is a failure.
        val mealCount = raw.meals.getOrNull()?.records?.size ?: "error"
        Log.d(
            TAG,
            "MealImpact poll $attempt/$maxAttempts date=$date tz=$timezone meals=$mealCount macros=${raw.hasMacros()}",
        )
        raw.summary.exceptionOrNull()?.let { Log.w(TAG, "nutrition/day-summary failed", it) }
        raw.meals.exceptionOrNull()?.let { Log.w(TAG, "nutrition/meals failed", it) }
    }

    private suspend fun fetchDashboardOnce(
        profileId: String,
        date: String,
        timezone: String,
    ): MealImpactDashboardRaw = coroutineScope {
        // Both requests run in parallel, and runCatching turns each failure into a Result, so one
        // failing read does not fail the whole scope.
        val summaryDeferred = async {
            runCatching { getDaySummary(profileId, date, timezone) }
        }
        val mealsDeferred = async {
            runCatching { getMeals(profileId, date, timezone) }
        }
        MealImpactDashboardRaw(
            summary = summaryDeferred.await(),
            meals = mealsDeferred.await(),
        )
    }

    /**
     * Throws IllegalStateException when AuthRepository has no primary profile id.
     */
    private suspend fun requireProfileId(): String =
        authRepository.getPrimaryProfileId() ?: error("Missing profile id")

    companion object {
        private const val TAG = "NutritionRepository"
        private const val DEFAULT_POLL_ATTEMPTS = 3
        private const val POLL_DELAY_MS = 1200L

        @Volatile
        private var instance: NutritionRepository? = null

        // Uses double-checked locking on the @Volatile field, so concurrent first calls create
        // only one instance, built from the application context.
        fun get(context: Context): NutritionRepository =
            instance ?: synchronized(this) {
                instance ?: NutritionRepository(context).also { instance = it }
            }

        fun resolvedTimezone(): String = TimeZone.getDefault().id

        fun todayDateString(timezoneId: String = resolvedTimezone()): String {
            // The formatter is created on each call because SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = TimeZone.getTimeZone(timezoneId)
            return format.format(Date())
        }

        // Returns the first and last second of the local day as UTC strings, or null when the date
        // does not parse or any step throws. For a zone at UTC+2, the start is 22:00:00Z on the
        // previous day and the end is 21:59:59Z on the given day.
        fun dayBoundsIso(date: String, timezoneId: String): Pair<String, String>? {
            return runCatching {
                val tz = TimeZone.getTimeZone(timezoneId)
                val parse = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                    timeZone = tz
                }
                val start = parse.parse(date) ?: return null
                val calendar = Calendar.getInstance(tz)
                calendar.time = start
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startInstant = calendar.time
                // Adding one calendar day and then subtracting one second gives the day's last
                // second, and Calendar adjusts for days of unequal length.
                calendar.add(Calendar.DATE, 1)
                calendar.add(Calendar.SECOND, -1)
                val endInstant = calendar.time
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                iso.format(startInstant) to iso.format(endInstant)
            }.getOrNull()
        }
    }
}
