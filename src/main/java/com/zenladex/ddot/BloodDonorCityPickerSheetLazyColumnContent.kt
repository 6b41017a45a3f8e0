/*
 * Builds the rows of the city picker's lazy list by emitting sections into a LazyListScope: the
 * pincode header and row, popular cities, suggestions, and an empty-state row. Each section
 * appears only when it has something to show. The class is itself a (LazyListScope) -> Unit, so an
 * instance can be passed wherever a list content lambda is expected.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Content of the city picker's LazyColumn: optional pincode row, popular cities,
// suggestions, and an empty-state row when nothing matches.
internal class BloodDonorCityPickerSheetLazyColumnContent(private val showPincodeRow: Boolean, private val popularMatches: List<String>, private val suggestionMatches: List<String>, private val trimmedDraft: String, private val onSelect: (String) -> Unit, private val onDismiss: () -> Unit) : (LazyListScope) -> Unit {
  /**
   * The order of these item calls fixes the on-screen order of the sections.
   */
  override fun invoke(scope: LazyListScope) {
    if (showPincodeRow) {
      scope.item { BloodDonorCityPickerPincodeHeader() }
      scope.item {
        BloodDonorCityPickerSheetPincodeRow(trimmedDraft,
      onSelect,
      onDismiss)
      }
    }
    if (popularMatches.isNotEmpty()) {
      scope.item { BloodDonorCityPickerPopularHeader() }
      // The "popular:" and "suggestion:" prefixes keep keys distinct when one city appears in both
      // lists, since LazyColumn requires unique item keys.
      scope.items(popularMatches, key = { city: String -> "popular:$city" }) { city: String ->
        BloodDonorCityPickerSheetSuggestionRow(city, { selected: String ->
          onSelect(selected)
        }, onDismiss)
      }
    }
    if (suggestionMatches.isNotEmpty()) {
      scope.item { BloodDonorCityPickerSuggestionsHeader() }
      scope.items(suggestionMatches, key = { city: String -> "suggestion:$city" }) { city: String ->
        BloodDonorCityPickerSheetSuggestionRow(city, { selected: String ->
          onSelect(selected)
        }, onDismiss)
      }
    }
    // A visible pincode row counts as content. With no matches and showPincodeRow false, only the
    // empty row is shown.
    if (((popularMatches.isEmpty() && suggestionMatches.isEmpty()) && !showPincodeRow)) {
      scope.item { BloodDonorCityPickerEmptyRow() }
    }
  }
}
