/*
 * Wraps a single call to runSearch with forcedSearch set to true. It keeps the screen's shared
 * state holders as fields, so a caller can build it once and run the search later from a
 * coroutine.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.BloodDonorRepository
import com.zenladex.ddot.api.models.BloodDonorSearchResult
import com.zenladex.ddot.api.models.DonorBloodGroup
import kotlinx.coroutines.CoroutineScope

internal class BloodDonorsForcedSearch(
    val context: Context,
    val selectedGroups: MutableState<Set<DonorBloodGroup>>,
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
    /**
     * Because this is a suspend function, it must be called from a coroutine, and it returns only
     * after runSearch returns.
     */
    suspend operator fun invoke(p1: CoroutineScope) {
    	// The arguments match the call in BloodDonorsIncludeCompatibleHandler except forcedSearch,
    	// which is true here and false there.
    	runSearch(context=context, selectedGroups=selectedGroups, errorMessage=errorMessage, isLoading=isLoading, bannerMessage=bannerMessage, locationQuery=locationQuery, lastCoordinate=lastCoordinate, hasSearched=hasSearched, results=results, repository=repository, includeCompatible=includeCompatible, isModuleDisabled=isModuleDisabled, searchModeLabel=searchModeLabel, forcedSearch=true)
    }
}
