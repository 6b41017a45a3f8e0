package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.BmiRecord

private class BmiLogsScaleItem(private val latest: BmiRecord?) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // bmi is null whenever there is no latest record.
        BmiScaleCard(bmi = latest?.bmi)
    }
}
