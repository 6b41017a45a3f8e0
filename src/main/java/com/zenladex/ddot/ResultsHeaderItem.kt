/*
 * Renders the results header row of a lazy list from shared search state: the searched flag, the
 * result count and the mode label. It also supplies a clear action that resets that state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenladex.ddot.api.models.BloodDonorSearchResult

internal class ResultsHeaderItem(
    private val hasSearched: MutableState<Boolean>,
    private val results: MutableState<List<BloodDonorSearchResult>>,
    private val searchModeLabel: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val bannerMessage: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ResultsHeader(
            hasSearched = hasSearched.value,
            resultCount = results.value.size,
            modeText = searchModeLabel.value,
            onClearFilters = remember {
                {
                    // The lambda is remembered without keys, so it keeps the holders captured on
                    // first composition. It clears results, errors and the banner, but leaves
                    // searchModeLabel as it was.
                    results.value = emptyList()
                    hasSearched.value = false
                    errorMessage.value = null
                    bannerMessage.value = null
                }
            },
        )
    }
}
