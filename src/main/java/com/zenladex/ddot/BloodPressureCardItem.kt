package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the blood pressure card as one unkeyed lazy-list item; the loading flag is passed on as
 * isSubmittingLog.
 */
private fun LazyListScope.bloodPressureCardItem(
    bloodPressureCardState: HomeBloodPressureCardState,
    onLogBloodPressure: () -> Unit,
    isLoadingBloodPressure: Boolean,
    onOpenBpDetails: () -> Unit
) {
    item {
        WellnessBloodPressureCard(
            state = bloodPressureCardState,
            onLogClick = onLogBloodPressure,
            isSubmittingLog = isLoadingBloodPressure,
            onOpenBpDetails = onOpenBpDetails
        )
    }
}
