/*
 * Handles a change to the include-compatible option. It first stores the new value, then launches
 * runSearch with forcedSearch false in the given scope, but only when the screen has bootstrapped
 * and a search has already run. Because the value is written before the launch, the repeated
 * search sees the updated includeCompatible.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BloodDonorsIncludeCompatibleHandler(
    val scope: CoroutineScope,
    val includeCompatible: MutableState<Boolean>,
    val didBootstrap: MutableState<Boolean>,
    val hasSearched: MutableState<Boolean>,
    val context: Context,
    val selectedGroups: MutableState<Set<DonorBloodGroup>>,
    val errorMessage: MutableState<String?>,
    val isLoading: MutableState<Boolean>,
    val bannerMessage: MutableState<String?>,
    val locationQuery: MutableState<String>,
    val lastCoordinate: MutableState<BloodDonorCoordinate?>,
    val results: MutableState<List<BloodDonorSearchResult>>,
    val repository: BloodDonorRepository,
    val isModuleDisabled: MutableState<Boolean>,
    val searchModeLabel: MutableState<String?>) : (Boolean) -> Unit {
    /**
     * For example, with didBootstrap false, switching to true only updates the state and starts no
     * search.
     */
    override fun invoke(p0: Boolean) {
    	includeCompatible.value = p0
    	// Only repeat the search once the screen is set up and a search has already been made
    	if (didBootstrap.value && hasSearched.value) {
    	  // launch returns at once, so invoke does not wait for the search. Two quick toggles each
    	  // start their own search in the scope.
    	  scope.launch {
    	          runSearch(context=context, selectedGroups=selectedGroups, errorMessage=errorMessage, isLoading=isLoading, bannerMessage=bannerMessage, locationQuery=locationQuery, lastCoordinate=lastCoordinate, hasSearched=hasSearched, results=results, repository=repository, includeCompatible=includeCompatible, isModuleDisabled=isModuleDisabled, searchModeLabel=searchModeLabel, forcedSearch=false)
    	  }
    	}
    }
}
