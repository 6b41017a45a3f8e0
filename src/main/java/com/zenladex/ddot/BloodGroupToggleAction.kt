/*
 * Toggles one blood group in the shared selection when invoked, keeping at least one group
 * selected. Once bootstrap has finished, it then launches a manual search in the given scope. The
 * search gets the same Compose states the screen holds, so its results, loading, error and banner
 * updates land there.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BloodGroupToggleAction(
    private val scope: CoroutineScope,
    private val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    private val didBootstrap: MutableState<Boolean>,
    private val context: Context,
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
    private val searchModeLabel: MutableState<String?>
) : (DonorBloodGroup) -> Unit {
    override fun invoke(group: DonorBloodGroup) {
        val current = selectedGroups.value
        // At least one group always stays selected.
        selectedGroups.value = if (current.contains(group)) {
            // A two-group set shrinks to one, but a one-group set is returned unchanged, so
            // deselecting the only group does nothing.
            if (current.size > 1) current - group else current
        } else {
            current + group
        }
        // Before bootstrap the new selection is only stored, and no search runs.
        if (didBootstrap.value) {
            scope.launch {
                // This runs even when the toggle changed nothing, so re-tapping the sole selected
                // group still repeats the search.
                runSearch(
                    context,
                    selectedGroups,
                    errorMessage,
                    isLoading,
                    bannerMessage,
                    locationQuery,
                    lastCoordinate,
                    hasSearched,
                    results,
                    repository,
                    includeCompatible,
                    isModuleDisabled,
                    searchModeLabel,
                    manual = true
                )
            }
        }
    }
}
