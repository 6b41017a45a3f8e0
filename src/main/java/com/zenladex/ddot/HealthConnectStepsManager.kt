/*
 * Reads step totals from Health Connect for today, the current week and the current month, and can
 * send today's total to a HealthRepository. One instance per process is handed out by get(), bound
 * to the application context. Every call that reads data first checks the SDK status; readSummary
 * also requires the read-steps permission and throws IllegalStateException if either check fails.
 * syncTodaySteps builds on readSummary and logs audit events only after the repository call
 * returns. Other helpers give user-facing availability text and a settings hint, and open the
 * provider app or its app details page.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.StepsBulkResponse
import com.zenladex.ddot.logging.DDotAuditLogger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.WeekFields
import java.util.Locale

class HealthConnectStepsManager private constructor(context: Context) {

    /**
     * The application context is stored so the long-lived singleton holds no reference to the
     * short-lived context passed to get().
     */
    private val appContext = context.applicationContext

    fun availabilityStatus(): Int = HealthConnectClient.getSdkStatus(appContext, PROVIDER_PACKAGE_NAME)

    /**
     * Returns null only when the SDK is available; the update-required status gets its own text,
     * and any other status gets the generic message.
     */
    fun availabilityMessage(): String? {
        return when (availabilityStatus()) {
            HealthConnectClient.SDK_AVAILABLE -> null
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                "Install or update Health Connect to sync steps."
            else -> "Health Connect is not available on this device."
        }
    }

    /**
     * Returns false, rather than throwing, when the SDK is not available.
     */
    suspend fun hasReadStepsPermission(): Boolean {
        val client = clientOrNull() ?: return false
        return client.permissionController.getGrantedPermissions().containsAll(PERMISSIONS)
    }

    suspend fun readSummary(now: ZonedDateTime = ZonedDateTime.now()): StepsSyncSummary {
        val client = requireClient()
        val granted = client.permissionController.getGrantedPermissions()
        if (!granted.containsAll(PERMISSIONS)) {
            throw IllegalStateException("Health Connect permission for steps is not granted.")
        }

        // All period starts use the zone of now. For example, on a Wednesday at 15:00 with a
        // Monday-first locale, the day starts at 00:00 Wednesday, the week at 00:00 Monday and the
        // month at 00:00 on day 1.
        val zone = now.zone
        val startOfDay = now.toLocalDate().atStartOfDay(zone)
        val startOfWeek = startOfWeek(now.toLocalDate(), zone)
        val startOfMonth = now.toLocalDate().withDayOfMonth(1).atStartOfDay(zone)

        // Each window ends at now, so the totals cover only up to the current instant.
        val todaySteps = aggregateSteps(client, startOfDay.toInstant(), now.toInstant()).toInt()
        val weeklySteps = aggregateSteps(client, startOfWeek.toInstant(), now.toInstant()).toInt()
        val monthlySteps = aggregateSteps(client, startOfMonth.toInstant(), now.toInstant()).toInt()

        return StepsSyncSummary(todaySteps, weeklySteps, monthlySteps)
    }

    suspend fun syncTodaySteps(
        healthRepository: HealthRepository,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): StepsBulkResponse {
        // readSummary throws when the SDK is unavailable or the permission is missing, so nothing
        // is sent in those cases; only the today figure is used.
        val summary = readSummary(now)
        val response = healthRepository.syncSteps(summary.todaySteps, now.toLocalDate())
        // These log calls are reached only if syncSteps returns without throwing.
        DDotAuditLogger.healthConnectSync(summary.todaySteps)
        DDotAuditLogger.apiSuccess("health/steps-sync")
        return response
    }

    private fun clientOrNull(): HealthConnectClient? {
        // Any status other than SDK_AVAILABLE yields null, so getOrCreate runs only after
        // availability is confirmed.
        if (availabilityStatus() != HealthConnectClient.SDK_AVAILABLE) return null
        return HealthConnectClient.getOrCreate(appContext, PROVIDER_PACKAGE_NAME)
    }

    private fun requireClient(): HealthConnectClient {
        // The exception text comes from availabilityMessage, with a fallback for when that returns
        // null.
        return clientOrNull()
            ?: throw IllegalStateException(availabilityMessage() ?: "Health Connect is unavailable.")
    }

    fun healthConnectSettingsHint(): String {
        // Devices at the UPSIDE_DOWN_CAKE API level or newer get the privacy-controls path; older
        // ones get the apps path.
        val permissionHubHint = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            "Open Settings > Security & privacy > Privacy controls > Health Connect."
        } else {
            "Open Settings > Apps > Health Connect."
        }
        return permissionHubHint
    }

    /**
     * Opens the Health Connect app when installed, otherwise its app details settings.
     */
    fun openManageAccess(): Boolean {
        val healthConnectLaunch = appContext.packageManager.getLaunchIntentForPackage(PROVIDER_PACKAGE_NAME)
        if (healthConnectLaunch != null) {
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            healthConnectLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(healthConnectLaunch)
            return true
        }
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", PROVIDER_PACKAGE_NAME, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only the fallback launch is guarded; a failure here returns false instead of
        // propagating.
        return runCatching {
            appContext.startActivity(appSettings)
            true
        }.getOrDefault(false)
    }

    /**
     * Steps back one day at a time until it reaches the locale's first weekday, which takes at
     * most six steps. A date already on that weekday is returned unchanged, and a Thursday in a
     * Monday-first locale moves back three days.
     */
    private fun startOfWeek(date: LocalDate, zone: ZoneId): ZonedDateTime {
        val weekFields = WeekFields.of(Locale.getDefault())
        val firstDay = weekFields.firstDayOfWeek
        var current = date
        while (current.dayOfWeek != firstDay) {
            current = current.minusDays(1)
        }
        return current.atStartOfDay(zone)
    }

    private suspend fun aggregateSteps(client: HealthConnectClient, start: Instant, end: Instant): Long {
        val response: AggregationResult = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        )
        // If the result has no value for the metric, the total is treated as 0.
        return response[StepsRecord.COUNT_TOTAL] ?: 0L
    }

    companion object {
        private const val PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"

        /**
         * Public so that callers can request exactly the set that hasReadStepsPermission and
         * readSummary check.
         */
        val PERMISSIONS: Set<String> = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
        )

        @Volatile
        private var instance: HealthConnectStepsManager? = null

        fun get(context: Context): HealthConnectStepsManager {
            // Double-checked locking: the volatile field is read once without the lock and again
            // inside it, so only one instance is built. The context from the first call is the one
            // kept.
            return instance ?: synchronized(this) {
                instance ?: HealthConnectStepsManager(context).also { instance = it }
            }
        }
    }
}
