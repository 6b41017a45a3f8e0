/*
 * Forwards a shared-profile refresh to refreshSharedProfile, handing over the repository, share
 * id, display name and the Compose MutableState holders the screen reads. The holders are object
 * references, so values that refreshSharedProfile writes into them reach any composable observing
 * them. Being a suspend function, it must be called from a coroutine.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.models.LatestReading
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.SummaryResponse
import com.zenladex.ddot.api.models.TrendPoint
import com.zenladex.ddot.data.MedicalRecordDocument

/**
 * Only repository, shareId and displayName are plain values, and the other fourteen parameters are
 * state holders.
 */
internal suspend fun launchSharedProfileRefresh(
    repository: SharedProfileRepository,
    shareId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    share: MutableState<ShareDto?>,
    latestReading: MutableState<LatestReading?>,
    displayName: String,
    alertSettings: MutableState<AlertSettingsDto?>,
    trendPoints: MutableState<List<TrendPoint>>,
    glucoseSummary: MutableState<SummaryResponse?>,
    bmiCardState: MutableState<HomeBmiCardState>,
    bloodPressureCardState: MutableState<HomeBloodPressureCardState>,
    stepsCardState: MutableState<SharedProfileStepsCardState>,
    dietCardState: MutableState<HomeDietCardState>,
    exerciseCardState: MutableState<HomeExerciseCardState>,
    medicalRecords: MutableState<List<MedicalRecordDocument>>,
    sensorCardState: MutableState<HomeSensorCardState?>,
) {
    // The arguments are positional, so this order must follow refreshSharedProfile's parameter
    // list.
    refreshSharedProfile(
        repository,
        shareId,
        isLoading,
        errorMessage,
        share,
        latestReading,
        displayName,
        alertSettings,
        trendPoints,
        glucoseSummary,
        bmiCardState,
        bloodPressureCardState,
        stepsCardState,
        dietCardState,
        exerciseCardState,
        medicalRecords,
        sensorCardState,
    )
}
