package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache

/**
 * A thin wrapper that passes every argument unchanged, in the same order, to
 * syncFromApiInBackground, so both parameter lists must stay aligned.
 */
private suspend fun sensor14DayReportSync(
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
