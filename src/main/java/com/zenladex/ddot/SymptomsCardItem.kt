/*
 * Adds the symptoms card to a lazy list under a fixed key, passing its state, loading flag and
 * callbacks through unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the symptoms card as one keyed lazy-list item.
 */
internal fun LazyListScope.symptomsCardItem(
    symptomsWellnessCardState: SymptomsWellnessCardState,
    isLoadingSymptoms: Boolean,
    onLogSymptoms: () -> Unit,
    onOpenSymptomsDetails: () -> Unit
) {
    // The key must be unique within the list.
    item(key = "symptoms") {
        WellnessSymptomsCard(
            state = symptomsWellnessCardState,
            isLoading = isLoadingSymptoms,
            onLog = onLogSymptoms,
            onOpenDetail = onOpenSymptomsDetails
        )
    }
}
