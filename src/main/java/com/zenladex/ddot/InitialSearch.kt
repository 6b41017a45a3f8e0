/*
 * Starts a donor search without location by handing every shared Compose state holder to runSearch
 * unchanged, with includeLocation set to false.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup

/**
 * Takes the same parameters as locationSearch, and the two differ only in the includeLocation flag
 * they pass to runSearch.
 */
internal suspend fun initialSearch(
    context: Context,
    selectedGroups: MutableState<Set<DonorBloodGroup>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
    locationQuery: MutableState<String>,
    lastCoordinate: MutableState<BloodDonorCoordinate?>,
    hasSearched: MutableState<Boolean>,
    results: MutableState<List<BloodDonorSearchResult>>,
    repository: BloodDonorRepository,
    includeCompatible: MutableState<Boolean>,
    isModuleDisabled: MutableState<Boolean>,
    searchModeLabel: MutableState<String?>,
) {
    // Suspends for as long as runSearch does, so it must be launched from a coroutine, and nothing
    // here reads or changes any state before or after the call.
    runSearch(
        context = context,
        selectedGroups = selectedGroups,
        errorMessage = errorMessage,
        isLoading = isLoading,
        bannerMessage = bannerMessage,
        locationQuery = locationQuery,
        lastCoordinate = lastCoordinate,
        hasSearched = hasSearched,
        results = results,
        repository = repository,
        includeCompatible = includeCompatible,
        isModuleDisabled = isModuleDisabled,
        searchModeLabel = searchModeLabel,
        includeLocation = false,
    )
}
