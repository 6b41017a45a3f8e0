package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one doctor row of the list; clicking it opens that doctor.
class DoctorItemContent(
    private val items: List<DoctorUi>,
    private val onOpenDoctor: (DoctorUi) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val doctor = items[index]
        // The handler receives the DoctorUi read here, not the row index.
        DoctorCardRow(doctor) { onOpenDoctor(doctor) }
    }
}
