/*
 * Renders the error row of a lazy donor list as an ErrorCard whose retry action starts a fresh
 * donor search. The class only holds the screen's shared state holders and hands every one of them
 * to runSearch, so a retry reads and writes the same filters, loading flag, results and messages
 * as the first search.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each constructor parameter is a state holder owned by the screen, so writes made by runSearch
 * recompose whatever reads them.
 */
internal class BloodDonorErrorItem(
    private val errorMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    private val isLoading: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
    private val locationQuery: MutableState<String>,
    private val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    private val hasSearched: MutableState<Boolean>,
    private val results: MutableState<List<BloodDonorSearchResult>>,
    private val repository: BloodDonorRepository,
    private val includeCompatible: MutableState<Boolean>,
    private val isModuleDisabled: MutableState<Boolean>,
    private val searchModeLabel: MutableState<String?>
) {

    /**
     * The LazyItemScope parameter shadows the constructor's scope property, so the retry lambda
     * must write this.scope to reach the CoroutineScope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null errorMessage shows as an empty message.
        ErrorCard(
            message = errorMessage.value ?: "",
            // Retrying re-runs the donor search in the screen's coroutine scope
            onRetry = {
                this.scope.launch {
                    // runSearch is called inside launch, so the tap handler returns at once and
                    // each tap launches its own search coroutine.
                    runSearch(
                        context = context,
                        selectedGroups = selectedGroups,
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
                        errorMessage = errorMessage,
                    )
                }
            },
        )
    }
}
