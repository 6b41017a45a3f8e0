package com.zenladex.ddot

import android.util.Log
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto

private const val TAG = "WellnessPage"

/**
 * Owns the wellness page's card state and the log-entry bottom sheet, and passes both down to
 * WellnessPageContent. Each log sheet that saves bumps a refresh counter, and the counter change
 * makes the matching cards reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WellnessPageHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so a repository is fetched again only when the context changes, not on
    // every recomposition.
    val healthRepository = remember(context) { HealthRepository.get(context) }
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val notificationsRepository = remember(context) { NotificationsRepository.get(context) }

    // Plain remember, not rememberSaveable, so these states reset when the composable is
    // recreated; the initial effect then loads them again.
    var bmiCardState by remember { mutableStateOf(HomeBmiCardState()) }
    var bloodPressureCardState by remember { mutableStateOf(HomeBloodPressureCardState()) }
    var isLoadingBloodPressure by remember { mutableStateOf(false) }
    var stoolWellnessCardState by remember { mutableStateOf(StoolWellnessCardState()) }
    var urineWellnessCardState by remember { mutableStateOf(UrineWellnessCardState()) }
    var moodWellnessCardState by remember { mutableStateOf(MoodWellnessCardState()) }
    var sleepWellnessCardState by remember { mutableStateOf(SleepWellnessCardState()) }
    var symptomsWellnessCardState by remember { mutableStateOf(SymptomsWellnessCardState()) }
    var menstrualWellnessCardState by remember { mutableStateOf(MenstrualWellnessCardState()) }
    var recoveryWellnessCardState by remember { mutableStateOf(RecoveryWellnessCardState()) }
    var isLoadingStool by remember { mutableStateOf(false) }
    var isLoadingUrine by remember { mutableStateOf(false) }
    var isLoadingMood by remember { mutableStateOf(false) }
    var isLoadingSleep by remember { mutableStateOf(false) }
    var isLoadingSymptoms by remember { mutableStateOf(false) }
    var isLoadingMenstrual by remember { mutableStateOf(false) }
    var isLoadingRecovery by remember { mutableStateOf(false) }

    // Counters bumped after a log sheet saves; 0 means no reload has been requested yet.
    var vitalsRefresh by remember { mutableIntStateOf(0) }
    var stoolRefresh by remember { mutableIntStateOf(0) }
    var urineRefresh by remember { mutableIntStateOf(0) }
    var moodRefresh by remember { mutableIntStateOf(0) }
    var sleepRefresh by remember { mutableIntStateOf(0) }
    var symptomsRefresh by remember { mutableIntStateOf(0) }
    var menstrualRefresh by remember { mutableIntStateOf(0) }
    var recoveryRefresh by remember { mutableIntStateOf(0) }

    var incomingShares by remember { mutableStateOf<List<ShareDto>>(emptyList()) }
    var unreadNotificationCount by remember { mutableIntStateOf(0) }
    var activeLogSheet by remember { mutableStateOf<WellnessLogSheet?>(null) }
    // Skipping the partial state means the sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val currentUserName = com.zenladex.ddot.rememberCurrentUserName()
    val currentUserPhotoUrl = com.zenladex.ddot.rememberCurrentUserPhotoUrl()
    val profileUiState = com.zenladex.ddot.rememberProfileHeadline()

    // Runs once each time this host enters composition. Share and unread-count failures are
    // swallowed by runCatching, so vitals and cards still load. An exception from the loaders is
    // only logged, and the cards keep their default state.
    LaunchedEffect(Unit) {
        try {
            runCatching { shareRepository.listIncomingShares() }
                .onSuccess { shares ->
                    incomingShares =
                        if (FeatureFlags.isProfileSharingLifecycleUiEnabled(context)) {
                            // With the flag on, only accepted shares appear; with it off, every
                            // incoming share is listed.
                            shares.filter { it.isAccepted() }
                        } else {
                            shares
                        }
                }
            runCatching { notificationsRepository.unreadCount() }
                .onSuccess { unreadNotificationCount = it.total }
            loadVitals()
            loadWellnessCards()
        } catch (e: Throwable) {
            Log.w(TAG, "Initial wellness load failed", e)
        }
    }

    // At 0 this effect returns at once, so first composition doesn't repeat the load the Unit
    // effect already does. Each increment gives a new key, which cancels a reload still running
    // and starts a fresh one.
    LaunchedEffect(vitalsRefresh) {
        if (vitalsRefresh == 0) return@LaunchedEffect
        loadVitals()
    }

    // One effect watches all seven counters. Bumping any one of them reloads every wellness card
    // and cancels a reload already in progress.
    LaunchedEffect(stoolRefresh, urineRefresh, moodRefresh, sleepRefresh, symptomsRefresh, menstrualRefresh, recoveryRefresh) {
        // If every counter is still 0, nothing has been saved yet and the initial effect has
        // already loaded the cards.
        if (stoolRefresh == 0 && urineRefresh == 0 && moodRefresh == 0 && sleepRefresh == 0 &&
            symptomsRefresh == 0 && menstrualRefresh == 0 && recoveryRefresh == 0
        ) {
            return@LaunchedEffect
        }
        loadWellnessCards()
    }

    WellnessPageContent(
        currentUserName = currentUserName,
        photoUrl = currentUserPhotoUrl,
        profileUiState = profileUiState,
        isFemale = profileUiState.isFemale(),
        incomingShares = incomingShares,
        unreadNotificationCount = unreadNotificationCount,
        onOpenNotifications = { navController.navigate("Notifications") },
        onOpenShare = { share ->
            navController.navigate(SharedProfileRoutes.route(share.id, share.displayName))
        },
        onOpenSubscription = { navController.navigate("SubscriptionPackages") },
        bloodPressureState = bloodPressureCardState,
        isLoadingBloodPressure = isLoadingBloodPressure,
        sleepState = sleepWellnessCardState,
        isLoadingSleep = isLoadingSleep,
        bmiState = bmiCardState,
        urineState = urineWellnessCardState,
        isLoadingUrine = isLoadingUrine,
        bowelState = stoolWellnessCardState,
        isLoadingBowel = isLoadingStool,
        menstrualState = menstrualWellnessCardState,
        isLoadingMenstrual = isLoadingMenstrual,
        symptomsState = symptomsWellnessCardState,
        isLoadingSymptoms = isLoadingSymptoms,
        moodState = moodWellnessCardState,
        isLoadingMood = isLoadingMood,
        recoveryState = recoveryWellnessCardState,
        isLoadingRecovery = isLoadingRecovery,
        onBloodPressureTap = { activeLogSheet = WellnessLogSheet.BloodPressure },
        onBloodPressureLogsTap = { navController.navigate("BloodPressureLogs") },
        onBmiTap = { activeLogSheet = WellnessLogSheet.Bmi },
        onBmiLogsTap = { navController.navigate("BmiLogs") },
        onSleepTap = { activeLogSheet = WellnessLogSheet.Sleep },
        onSleepLogsTap = { navController.navigate("SleepLogs") },
        onUrineTap = { activeLogSheet = WellnessLogSheet.Urine },
        onUrineLogsTap = { navController.navigate("UrineLogs") },
        onBowelTap = { activeLogSheet = WellnessLogSheet.Bowel },
        onBowelLogsTap = { navController.navigate("BowelLogs") },
        onMenstrualTap = { activeLogSheet = WellnessLogSheet.Menstrual },
        onSymptomsTap = { activeLogSheet = WellnessLogSheet.Symptoms },
        onSymptomsLogsTap = { navController.navigate("SymptomsLogs") },
        onMoodTap = { activeLogSheet = WellnessLogSheet.Mood },
        onMoodLogsTap = { navController.navigate("MoodLogs") },
        onRecoveryTap = { activeLogSheet = WellnessLogSheet.Recovery },
        onRecoveryLogsTap = { navController.navigate("RecoveryLogs") },
        modifier = modifier,
    )

    // The sheet is in composition only while a log sheet is selected. Dismissing it clears the
    // selection, which removes the sheet.
    if (activeLogSheet != null) {
        ModalBottomSheet(
            onDismissRequest = { activeLogSheet = null },
            sheetState = sheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f),
        ) {
            // activeLogSheet is a delegated property, so it isn't smart-cast inside this block and
            // the null branch is still required.
            when (activeLogSheet) {
                // Blood pressure and BMI both bump vitalsRefresh because loadVitals refreshes both
                // vital cards.
                WellnessLogSheet.BloodPressure -> EnterBpSheet(
                    {
                        activeLogSheet = null
                        vitalsRefresh++
                    },
                    asSheet = true,
                )
                WellnessLogSheet.Bmi -> EnterBmiSheet(
                    {
                        activeLogSheet = null
                        vitalsRefresh++
                    },
                    asSheet = true,
                )
                // The first lambda only closes the sheet. The second also bumps the sleep counter,
                // and only that change triggers a card reload.
                WellnessLogSheet.Sleep -> EnterSleepWellnessSheet(
                    { activeLogSheet = null },
                    {
                        // Closing first and then bumping keeps the sheet from lingering while the
                        // reload runs; both changes land in the same recomposition.
                        activeLogSheet = null
                        sleepRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Symptoms -> EnterSymptomsWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        symptomsRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Mood -> EnterMoodWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        moodRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Urine -> EnterUrineWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        urineRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Bowel -> EnterStoolWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        stoolRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Menstrual -> EnterMenstrualWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        menstrualRefresh++
                    },
                    true,
                )
                WellnessLogSheet.Recovery -> EnterRecoveryWellnessSheet(
                    { activeLogSheet = null },
                    {
                        activeLogSheet = null
                        recoveryRefresh++
                    },
                    true,
                )
                null -> {}
                else -> {}
            }
        }
    }
}
