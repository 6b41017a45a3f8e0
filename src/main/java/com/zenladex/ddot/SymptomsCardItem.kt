package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the symptoms card as one unkeyed lazy-list item; isLoadingSymptoms becomes isSubmittingLog.
 */
private fun LazyListScope.symptomsCardItem(
    symptomsWellnessCardState: SymptomsWellnessCardState,
    isLoadingSymptoms: Boolean,
    onLogSymptoms: () -> Unit,
    onOpenSymptomsDetails: () -> Unit
) {
    item {
        WellnessSymptomsCard(
            state = symptomsWellnessCardState,
            isSubmittingLog = isLoadingSymptoms,
            onLogClick = onLogSymptoms,
            onOpenDetails = onOpenSymptomsDetails
        )
    }
}
