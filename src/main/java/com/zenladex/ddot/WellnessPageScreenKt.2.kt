package com.zenladex.ddot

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
import com.zenladex.ddot.api.models.ShareDto

private val WellnessBackground = Color(0xFFF2F5FA)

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
      // This recomputes only when incomingShares changes. An empty list gives an empty header row,
      // and fewer than three shares are all kept.
      incomingShares.take(3).map { HeaderSharedProfile(id = it.id, displayName = it.displayName) }
    }

  // The scrim is declared after the LazyColumn so it draws on top of the scrolling cards, and both
  // use WellnessBackground so they blend.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(WellnessBackground),
  ) {
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Every item has a fixed key, so when the menstrual card is added or removed, the items
      // after it keep their state and the scroll position holds.
      item(key = "header") {
        // The header gets both the trimmed preview list and the full incomingShares, so opening a
        // shared profile is not limited to the first three.
        wellnessHeader(
          userName,
          profilePhotoUrl,
          headerSharedProfiles,
          onNotificationClick,
          unreadNotificationCount,
          incomingShares,
          onOpenSharedProfile,
        )
      }
      item(key = "packages_ribbon") {
        packagesRibbon(onOpenPackages)
      }
      item(key = "profile_headline") {
        profileHeadlineCard(profileHeadline)
      }
      item(key = "blood_pressure") {
        bloodPressureCard(bloodPressureCardState, onLogBloodPressure, isLoadingBloodPressure, onOpenBpDetails)
      }
      item(key = "sleep") {
        sleepCard(sleepWellnessCardState, isLoadingSleep, onLogSleep, onOpenSleepDetails)
      }
      item(key = "bmi") {
        bmiCard(bmiCardState, onLogBmi, onOpenBmiDetails)
      }
      item(key = "urine") {
        urineCard(urineWellnessCardState, isLoadingUrine, onLogUrine, onOpenUrineDetails)
      }
      item(key = "bowel") {
        bowelCard(stoolWellnessCardState, isLoadingStool, onLogBowel, onOpenBowelDetails)
      }
      // When this is false the item is left out entirely, not shown empty.
      if (showMenstrualCard) {
        item(key = "menstrual") {
          menstrualCard(menstrualWellnessCardState, isLoadingMenstrual, onLogMenstrual)
        }
      }
      item(key = "symptoms") {
        symptomsCard(symptomsWellnessCardState, isLoadingSymptoms, onLogSymptoms, onOpenSymptomsDetails)
      }
      item(key = "mood") {
        moodCard(moodWellnessCardState, isLoadingMood, onLogMood, onOpenMoodDetails)
      }
      item(key = "recovery") {
        recoveryCard(recoveryWellnessCardState, isLoadingRecovery, onLogRecovery, onOpenRecoveryDetails)
      }
      // The bottom spacer adds 84dp after the last card, plus the 10dp spacedBy gap, so the
      // recovery card can scroll clear of the bottom edge.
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
