package com.zenladex.ddot

import android.util.Log
import com.zenladex.ddot.api.HealthRepository
import java.util.Date

// Fetches each wellness category in turn: raises its loading flag, updates its card state
// on success, logs any failure, then clears the flag.
internal suspend fun loadWellnessCards(
  repository: HealthRepository,
  now: Date,
  setStoolLoading: (Boolean) -> Unit,
  setStoolCard: (StoolWellnessCardState) -> Unit,
  setUrineLoading: (Boolean) -> Unit,
  setUrineCard: (UrineWellnessCardState) -> Unit,
  setMoodLoading: (Boolean) -> Unit,
  setMoodCard: (MoodWellnessCardState) -> Unit,
  setSleepLoading: (Boolean) -> Unit,
  setSleepCard: (SleepWellnessCardState) -> Unit,
  setSymptomsLoading: (Boolean) -> Unit,
  setSymptomsCard: (SymptomsWellnessCardState) -> Unit,
  setMenstrualLoading: (Boolean) -> Unit,
  setMenstrualCard: (MenstrualWellnessCardState) -> Unit,
  setRecoveryLoading: (Boolean) -> Unit,
  setRecoveryCard: (RecoveryWellnessCardState) -> Unit,
) {
  // Categories load one after another, never in parallel, so each card waits for every earlier
  // one. A failing category does not stop the ones after it.
  setStoolLoading(true)
  // runCatching turns any throwable into a failed result instead of rethrowing it, so the loading
  // flag below is always cleared. On failure the card setter is not called and the previous card
  // state stays.
  runCatching {
    repository.listStoolWellness(50)
  }.onSuccess { setStoolCard(it.toStoolWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Stool load failed", it) }
  setStoolLoading(false)

  setUrineLoading(true)
  runCatching {
    repository.listUrineWellness(50)
  }.onSuccess { setUrineCard(it.toUrineWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Urine load failed", it) }
  setUrineLoading(false)

  setMoodLoading(true)
  runCatching {
    repository.listMoodWellness(50)
  }.onSuccess { setMoodCard(it.toMoodWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Mood load failed", it) }
  setMoodLoading(false)

  setSleepLoading(true)
  runCatching {
    repository.listSleepWellness(50)
  }.onSuccess { setSleepCard(it.toSleepWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Sleep load failed", it) }
  setSleepLoading(false)

  setSymptomsLoading(true)
  runCatching {
    repository.listSymptomsWellness(50)
  }.onSuccess { setSymptomsCard(it.toSymptomsWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Symptoms load failed", it) }
  setSymptomsLoading(false)

  setMenstrualLoading(true)
  runCatching {
    repository.listMenstrualWellness(50)
  }.onSuccess { setMenstrualCard(it.toMenstrualWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Menstrual load failed", it) }
  setMenstrualLoading(false)

  setRecoveryLoading(true)
  runCatching {
    repository.listRecoveryWellness(50)
  }.onSuccess { setRecoveryCard(it.toRecoveryWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Recovery load failed", it) }
  setRecoveryLoading(false)
}
