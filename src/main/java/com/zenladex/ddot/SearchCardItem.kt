/*
 * Builds the search card row of a lazy list and wires its callbacks to the shared search state.
 * The location-change and city-search callbacks are remembered handlers, each built around a
 * single state holder. Toggling compatible donors goes through a handler that receives all the
 * state and the repository. The nearby action checks location permission first, then reads the
 * current coordinate and runs a location search in the given coroutine scope. Loading, error and
 * result values land in the same MutableState holders that the other list items read.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchCardItem(
    private val locationQuery: MutableState<String>,
    private val showCityPicker: MutableState<Boolean>,
    private val includeCompatible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val didBootstrap: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val context: Context,
    private val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
    private val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    private val results: MutableState<List<BloodDonorSearchResult>>,
    private val repository: BloodDonorRepository,
    private val isModuleDisabled: MutableState<Boolean>,
    private val searchModeLabel: MutableState<String?>,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // These two handlers are remembered once, so they keep the first locationQuery and
        // showCityPicker holders they were given.
        SearchCard(
            locationQuery = locationQuery.value,
            onLocationChange = remember { ClearLocationQueryHandler(locationQuery) },
            onSearchCity = remember { OpenCityPickerHandler(showCityPicker) },
            includeCompatible = includeCompatible.value,
            onToggleCompatible = BloodDonorsIncludeCompatibleHandler(
                scope = scope,
                includeCompatible = includeCompatible,
                didBootstrap = didBootstrap,
                hasSearched = hasSearched,
                context = context,
                selectedGroups = selectedGroups,
                errorMessage = errorMessage,
                isLoading = isLoading,
                bannerMessage = bannerMessage,
                locationQuery = locationQuery,
                lastCoordinate = lastCoordinate,
                results = results,
                repository = repository,
                isModuleDisabled = isModuleDisabled,
                searchModeLabel = searchModeLabel,
            ),
            isLoading = isLoading.value,
            onUseNearby = {
                if (!BloodDonorLocationProvider.hasLocationPermission(context)) {
                    // Requests fine and coarse location together. The grant result is delivered to
                    // the launcher's own callback, not to this lambda.
                    locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                    // Leaves the lambda early, so no coordinate is read and no search starts on a
                    // tap made without permission.
                    return@SearchCard
                }
                lastCoordinate.value = BloodDonorLocationProvider.currentCoordinate(context)
                scope.launch {
                    // The coordinate was stored before the launch, so this block can read it from
                    // lastCoordinate; the value may be null, since the state type allows it. The
                    // block is constructed and invoked at once inside the coroutine, so isLoading
                    // and results change only after this click handler has returned.
                    LocationSearchBlock(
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
                    )()
                }
            },
        )
    }
}
