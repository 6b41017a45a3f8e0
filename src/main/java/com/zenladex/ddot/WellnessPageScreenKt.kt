/*
 * Loads seven wellness categories one after another and renders the wellness page as a scrolling
 * column of cards on a full-screen background. loadWellnessCards holds no state of its own: it
 * only pushes loading flags and card states through the setter lambdas it is given.
 * WellnessPageContent receives those card states and flags as plain parameters and keeps nothing
 * itself beyond a remembered header preview list. Each card gets its own log callback, and most
 * also get an open-details callback.
 */
package com.zenladex.ddot

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.ShareDto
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
  // The requests run one at a time in the calling coroutine, so each category starts only after
  // the one before it clears its flag. A slow stool request therefore delays every later card.
  // When a request fails, the card setter is not called, so that card keeps its earlier state.
  setStoolLoading(true)
  runCatching {
    repository.listStoolWellness(50)
  }.onSuccess { setStoolCard(it.toStoolWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Stool load failed", it) }
  // This line sits outside the onSuccess and onFailure branches, so the flag is cleared whether
  // the request succeeded or failed.
  setStoolLoading(false)

  // Follows the same raise, fetch, set-or-log, clear pattern as stool, with the same argument of
  // 50.
  setUrineLoading(true)
  runCatching {
    repository.listUrineWellness(50)
  }.onSuccess { setUrineCard(it.toUrineWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Urine load failed", it) }
  setUrineLoading(false)

  // Mood is raised only once urine has finished, whatever the urine result was.
  setMoodLoading(true)
  runCatching {
    repository.listMoodWellness(50)
  }.onSuccess { setMoodCard(it.toMoodWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Mood load failed", it) }
  setMoodLoading(false)

  // The sleep result feeds the card that WellnessPageContent places first after blood pressure,
  // even though sleep is fetched fourth here.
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

  // Menstrual data is fetched even though the page may hide this card through showMenstrualCard.
  setMenstrualLoading(true)
  runCatching {
    repository.listMenstrualWellness(50)
  }.onSuccess { setMenstrualCard(it.toMenstrualWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Menstrual load failed", it) }
  setMenstrualLoading(false)

  // Recovery is last, so on a normal return all seven loading flags have been set back to false.
  setRecoveryLoading(true)
  runCatching {
    repository.listRecoveryWellness(50)
  }.onSuccess { setRecoveryCard(it.toRecoveryWellnessCardState(now)) }
    .onFailure { Log.w("WellnessPage", "Recovery load failed", it) }
  setRecoveryLoading(false)
}

/**
 * The Box background and StatusBarScrim use the same colour, so the scrim blends with the page.
 */
private val WellnessBackground = Color(0xFFF2F5FA)

/**
 * Stateless apart from the remembered header list. isLoadingBloodPressure defaults to false, and
 * the open-details callbacks for blood pressure, BMI, sleep, symptoms, mood and recovery default
 * to empty lambdas, so those detail actions do nothing unless the caller supplies them.
 */
@Composable
fun WellnessPageContent(
  userName: String,
  profilePhotoUrl: String?,
  profileHeadline: ProfileHeadlineUi,
  showMenstrualCard: Boolean,
  incomingShares: List<ShareDto>,
  unreadNotificationCount: Int,
  onNotificationClick: () -> Unit,
  onOpenSharedProfile: (ShareDto) -> Unit,
  onOpenPackages: () -> Unit,
  bloodPressureCardState: HomeBloodPressureCardState,
  isLoadingBloodPressure: Boolean = false,
  sleepWellnessCardState: SleepWellnessCardState,
  isLoadingSleep: Boolean,
  bmiCardState: HomeBmiCardState,
  urineWellnessCardState: UrineWellnessCardState,
  isLoadingUrine: Boolean,
  stoolWellnessCardState: StoolWellnessCardState,
  isLoadingStool: Boolean,
  menstrualWellnessCardState: MenstrualWellnessCardState,
  isLoadingMenstrual: Boolean,
  symptomsWellnessCardState: SymptomsWellnessCardState,
  isLoadingSymptoms: Boolean,
  moodWellnessCardState: MoodWellnessCardState,
  isLoadingMood: Boolean,
  recoveryWellnessCardState: RecoveryWellnessCardState,
  isLoadingRecovery: Boolean,
  onLogBloodPressure: () -> Unit,
  onOpenBpDetails: () -> Unit = {},
  onLogBmi: () -> Unit,
  onOpenBmiDetails: () -> Unit = {},
  onLogSleep: () -> Unit,
  onOpenSleepDetails: () -> Unit = {},
  onLogUrine: () -> Unit,
  onOpenUrineDetails: () -> Unit,
  onLogBowel: () -> Unit,
  onOpenBowelDetails: () -> Unit,
  onLogMenstrual: () -> Unit,
  onLogSymptoms: () -> Unit,
  onOpenSymptomsDetails: () -> Unit = {},
  onLogMood: () -> Unit,
  onOpenMoodDetails: () -> Unit = {},
  onLogRecovery: () -> Unit,
  onOpenRecoveryDetails: () -> Unit = {},
  modifier: Modifier = Modifier,
) {
  // The header shows at most the first three incoming shares.
  val headerSharedProfiles =
    remember(incomingShares) {
      // This is recomputed only when incomingShares changes. For example, five shares give a
      // three-entry preview, and an empty list gives an empty preview.
      incomingShares.take(3).map { HeaderSharedProfile(id = it.id, displayName = it.displayName) }
    }

  // The scrim is declared after the LazyColumn in this Box, so it draws on top of the list content
  // at the top edge.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(WellnessBackground),
  ) {
    // spacedBy puts 10dp between every pair of adjacent items, including the gap before the bottom
    // spacer.
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Every item has a fixed key, so when the menstrual card is added or removed, the items
      // after it keep their state and the scroll position holds.
      // The header gets both the trimmed preview list and the full incomingShares, so opening a
      // shared profile is not limited to the first three.
      wellnessHeaderItem(
        userName,
        profilePhotoUrl,
        headerSharedProfiles,
        onNotificationClick,
        unreadNotificationCount,
        incomingShares,
        onOpenSharedProfile,
      )
      // The ribbon and headline are added through item-adding helpers rather than inline item
      // blocks.
      noPackageRibbonItem(onOpenPackages)
      profileHeadlineItem(profileHeadline)
      bloodPressureCardItem(bloodPressureCardState, onLogBloodPressure, isLoadingBloodPressure, onOpenBpDetails)
      // Each inline card item builds its item object from state and callbacks, then calls its
      // invoke inside this item's content.
      item(key = "sleep") {
        with(SleepWellnessCardItem(sleepWellnessCardState, isLoadingSleep, onLogSleep, onOpenSleepDetails)) { invoke() }
      }
      item(key = "bmi") {
        with(BmiCardItem(bmiCardState, onLogBmi, onOpenBmiDetails)) { invoke() }
      }
      item(key = "urine") {
        with(UrineWellnessCardItem(urineWellnessCardState, isLoadingUrine, onLogUrine, onOpenUrineDetails)) { invoke() }
      }
      item(key = "bowel") {
        with(BowelWellnessCardItem(stoolWellnessCardState, isLoadingStool, onLogBowel, onOpenBowelDetails)) { invoke() }
      }
      // When false, no menstrual item is emitted at all, so no gap is left for it. This card
      // receives only a log callback and no details callback.
      if (showMenstrualCard) {
        item(key = "menstrual") {
          with(MenstrualWellnessCardItem(menstrualWellnessCardState, isLoadingMenstrual, onLogMenstrual)) { invoke() }
        }
      }
      // Symptoms, mood and recovery go through item-adding helpers, like blood pressure does.
      symptomsCardItem(symptomsWellnessCardState, isLoadingSymptoms, onLogSymptoms, onOpenSymptomsDetails)
      moodCardItem(moodWellnessCardState, isLoadingMood, onLogMood, onOpenMoodDetails)
      recoveryCardItem(recoveryWellnessCardState, isLoadingRecovery, onLogRecovery, onOpenRecoveryDetails)
      // Leaves 84dp of empty space after the last card, on top of the 10dp item gap.
      item(key = "bottom_spacer") {
        Spacer(Modifier.height(84.dp))
      }
    }

    // Scrim behind the status bar in the page background colour.
    StatusBarScrim(
      WellnessBackground,
      Modifier.align(Alignment.TopCenter),
    )
  }
}
