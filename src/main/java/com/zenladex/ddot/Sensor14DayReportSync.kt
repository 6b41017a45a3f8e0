package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.api.toDisplayMessage

import java.util.Date

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

private const val ReportPageLimit = 500

/**
 * A thin wrapper that passes every argument unchanged, in the same order, to
 * syncFromApiInBackground, so both parameter lists must stay aligned.
 */
internal suspend fun sensor14DayReportSync(
    activationMillis: Long?,
    resolvedDeviceId: String,
    cache: GlucoseReadingsSqlCache,
    overall: MutableState<OverallReportUi>,
    syncingNotice: MutableState<String>,
    errorMessage: MutableState<String>,
    repository: GlucoseRepository,
    context: Context,
    refreshNonce: MutableIntState
) {
    syncFromApiInBackground(
        activationMillis,
        resolvedDeviceId,
        cache,
        overall,
        syncingNotice,
        errorMessage,
        repository,
        context,
        refreshNonce
    )
}

/**
 * Pulls the device's readings of the report window from the server into the cache, page by page,
 * for the profile that overall names. On HTTP 429 it shows the syncing notice, waits as long as the
 * server asks and bumps refreshNonce, which loads the report again; other failures show their
 * message.
 */
internal suspend fun syncFromApiInBackground(
    activationMillis: Long?,
    resolvedDeviceId: String,
    cache: GlucoseReadingsSqlCache,
    overall: MutableState<OverallReportUi>,
    syncingNotice: MutableState<String>,
    errorMessage: MutableState<String>,
    repository: GlucoseRepository,
    context: Context,
    refreshNonce: MutableIntState
) {
    val profileId = overall.value.profileId ?: return
    val (startMillis, endMillis) = reportWindowMillis(activationMillis)
    val error = runCatching {
        var page = 1
        while (true) {
            val response = repository.getReadingsPage(
                limit = ReportPageLimit,
                deviceId = resolvedDeviceId,
                from = Date(startMillis),
                to = Date(endMillis),
                page = page
            )
            cache.upsertReadings(profileId, response.readings)
            // Without page metadata only a full page implies more.
            val hasMore = response.pageMeta?.let { meta ->
                meta.totalEstimate == null || meta.page * meta.limit < meta.totalEstimate
            } ?: (response.readings.size >= ReportPageLimit)
            if (!hasMore || response.readings.isEmpty()) break
            page++
        }
    }.exceptionOrNull()
    syncingNotice.value = ""
    if (error is CancellationException) throw error
    if (error == null) return
    val retryAfterMs = error.asRetryDelayMillis()
    if (retryAfterMs == null) {
        errorMessage.value = error.toDisplayMessage()
        return
    }
    syncingNotice.value = context.getString(R.string.readings_syncing_notice)
    delay(retryAfterMs)
    refreshNonce.intValue += 1
}
