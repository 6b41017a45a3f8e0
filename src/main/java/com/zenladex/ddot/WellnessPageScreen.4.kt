package com.zenladex.ddot

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenladex.ddot.api.HealthRepository
import java.util.Date

@Composable
fun WellnessPageHost(
    healthRepository: HealthRepository,
    onOpenGuide: (AdvisorLaunchContext) -> Unit,
    modifier: Modifier = Modifier
) {
    val bmiState = remember { mutableStateOf(HomeBmiCardState()) }
    val bpState = remember { mutableStateOf(HomeBloodPressureCardState()) }
    val vitalsLoading = remember { mutableStateOf(false) }

    // Loads BMI and blood pressure records from two years before to one year after `now`
    // and pushes them into the card states. Only a blood pressure failure is logged.
    suspend fun loadVitals(now: Date = Date()) {
        // 63,072,000,000 ms is 730 days of 86,400,000 ms, so a range crossing a leap day reaches
        // one day short of two calendar years back.
        val from = Date(now.time - 63072000000L)
        // 31,536,000,000 ms is 365 days.
        val to = Date(now.time + 31536000000L)
        // A failed BMI load leaves bmiState holding its previous value.
        runCatching {
            healthRepository.getBmiRecords(from, to, 50)
        }.onSuccess { records ->
            bmiState.value = records.toWellnessBmiCardState()
        }
        vitalsLoading.value = true
        runCatching {
            healthRepository.getBpRecords(from, to, 50)
        }.onSuccess { records ->
            bpState.value = records.toWellnessBloodPressureCardState()
        }.onFailure { error ->
            Log.w("WellnessPage", "Blood pressure load failed", error)
        }
        vitalsLoading.value = false
    }

}
