/*
 * Adds the blood pressure card to a lazy list under a fixed key, passing its state, loading flag
 * and callbacks through unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the blood pressure card as one keyed lazy-list item.
 */
internal fun LazyListScope.bloodPressureCardItem(
    bloodPressureCardState: HomeBloodPressureCardState,
    onLogBloodPressure: () -> Unit,
    isLoadingBloodPressure: Boolean,
    onOpenBpDetails: () -> Unit
) {
    // The key must be unique within the list.
    item(key = "blood_pressure") {
        WellnessBloodPressureCard(
            state = bloodPressureCardState,
            onLog = onLogBloodPressure,
            isLoading = isLoadingBloodPressure,
            onOpenDetail = onOpenBpDetails
        )
    }
}
