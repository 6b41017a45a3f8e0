/*
 * Renders the blood-group filter row inside a lazy list, passing the current selection to
 * BloodGroupFilters and a BloodGroupToggleAction as its change callback. The item only carries the
 * screen's shared state holders and hands each one on, so the toggle action writes to the same
 * state objects that the rest of the screen reads.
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

internal class BloodDonorsFilterItem(
    val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    val scope: CoroutineScope,
    val didBootstrap: MutableState<Boolean>,
    val context: Context,
    val errorMessage: MutableState<String?>,
    val isLoading: MutableState<Boolean>,
    val bannerMessage: MutableState<String?>,
    val locationQuery: MutableState<String>,
    val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    val hasSearched: MutableState<Boolean>,
    val results: MutableState<List<BloodDonorSearchResult>>,
    val repository: BloodDonorRepository,
    val includeCompatible: MutableState<Boolean>,
    val isModuleDisabled: MutableState<Boolean>,
    val searchModeLabel: MutableState<String?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
      // Reading selectedGroups.value inside this composable makes Compose recompose the item when
      // the selection changes, and each recomposition builds a new toggle action around the same
      // state references.
      BloodGroupFilters(selectedGroups=selectedGroups.value, onGroupsChange=
      BloodGroupToggleAction(scope=scope, selectedGroups=selectedGroups, didBootstrap=didBootstrap, context=context, errorMessage=errorMessage, isLoading=isLoading, bannerMessage=bannerMessage, locationQuery=locationQuery, lastCoordinate=lastCoordinate, hasSearched=hasSearched, results=results, repository=repository, includeCompatible=includeCompatible, isModuleDisabled=isModuleDisabled, searchModeLabel=searchModeLabel))
    }
}
