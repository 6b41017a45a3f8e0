/*
 * Bundles the search screen's shared state holders and the repository so a coroutine can start a
 * donor search with no arguments. Invoking an instance forwards every held MutableState to
 * runSearch unchanged. runSearch reads and writes those holders in place, so the UI that observes
 * them sees loading, errors and results directly.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup

/** Runs the donor search from a coroutine with the final flag set. */
internal class BootstrapSearch(
    private val context: Context,
    private val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
    private val locationQuery: MutableState<String>,
    private val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    private val hasSearched: MutableState<Boolean>,
    private val results: MutableState<List<BloodDonorSearchResult>>,
    private val repository: BloodDonorRepository,
    private val includeCompatible: MutableState<Boolean>,
    private val isModuleDisabled: MutableState<Boolean>,
    private val searchModeLabel: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // includeCompatibleDonors is passed as a literal true whatever includeCompatible currently
        // holds. The includeCompatible holder is still handed over separately, so runSearch
        // receives both.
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
            includeCompatibleDonors = true,
        )
    }
}
