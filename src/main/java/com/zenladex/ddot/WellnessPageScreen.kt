/*
 * Builds the wellness page: a full-height column that stacks the wellness host above the bottom
 * navigation bar. The host keeps every card's state, loading flag and refresh counter in
 * remembered Compose state. One launched effect loads incoming shares, the unread notification
 * count, vitals and wellness cards in sequence. A log button stores which sheet to open in
 * activeLogSheet, and that value both shows the modal sheet and picks its content. When a sheet's
 * counter-bumping lambda runs, the sheet closes and its counter goes up, which restarts a keyed
 * effect that reloads the data. Private mappers turn BMI and blood pressure record lists into the
 * card states the page shows.
 */
package com.zenladex.ddot

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpRecord
import com.zenladex.ddot.api.models.ShareDto
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

private const val WellnessPageTag = "WellnessPage"
/**
 * Painted behind the whole page column, so the area behind the bottom bar shares the page colour.
 */
private val WellnessBackground = Color(0xFFF2F5FA)

// Lays out the wellness page as a column with the host content above the bottom navigation bar.
@Composable
fun WellnessPageScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its constraints apply before fillMaxSize and the
    // background are added.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WellnessBackground)
    ) {
        // weight(1f) gives this box only the height left after the bottom bar is measured. Without
        // it, the host's fillMaxSize could take the full column and push the bar off screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            WellnessPageHost(
                navController = navController,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // HomeTab.Home is passed as the first argument. launchSingleTop stops repeated taps from
        // stacking another Home destination on top of an existing one.
        BottomNavigationBar(
            HomeTab.Home,
            { navController.navigate("Home") { launchSingleTop = true } },
        )
    }
}

/**
 * Used only by the initial-load failure log. loadVitals writes the same string as a literal.
 */
private const val TAG = "WellnessPage"

/**
 * Owns all wellness page state and loading, and wires WellnessPageContent's callbacks to
 * navigation routes and to the log sheet shown in a ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WellnessPageHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Each repository is remembered with context as its key, so get runs again only when the
    // context changes, not on every recomposition.
    val healthRepository = remember(context) { HealthRepository.get(context) }
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val notificationsRepository = remember(context) { NotificationsRepository.get(context) }

    // Cards start from default-constructed states and keep them until a load succeeds.
    var bmiCardState by remember { mutableStateOf(HomeBmiCardState()) }
    var bloodPressureCardState by remember { mutableStateOf(HomeBloodPressureCardState()) }
    // Set true only while the blood pressure request is running. The BMI request does not touch
    // it.
    var isLoadingBloodPressure by remember { mutableStateOf(false) }
    var stoolWellnessCardState by remember { mutableStateOf(StoolWellnessCardState()) }
    var urineWellnessCardState by remember { mutableStateOf(UrineWellnessCardState()) }
    var moodWellnessCardState by remember { mutableStateOf(MoodWellnessCardState()) }
    var sleepWellnessCardState by remember { mutableStateOf(SleepWellnessCardState()) }
    var symptomsWellnessCardState by remember { mutableStateOf(SymptomsWellnessCardState()) }
    var menstrualWellnessCardState by remember { mutableStateOf(MenstrualWellnessCardState()) }
    var recoveryWellnessCardState by remember { mutableStateOf(RecoveryWellnessCardState()) }
    // The seven wellness loading flags are written only through the setter lambdas passed in
    // loadWellnessCards.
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

    // Stays empty if listing shares fails, because that failure is caught and ignored.
    var incomingShares by remember { mutableStateOf<List<ShareDto>>(emptyList()) }
    var unreadNotificationCount by remember { mutableIntStateOf(0) }
    // Null means no sheet is shown. Any other value both composes the ModalBottomSheet and decides
    // which entry sheet it holds.
    var activeLogSheet by remember { mutableStateOf<WellnessLogSheet?>(null) }
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val currentUserName = com.zenladex.ddot.rememberCurrentUserName()
    val currentUserPhotoUrl = com.zenladex.ddot.rememberCurrentUserPhotoUrl()
    // profileUiState.isFemale decides whether the menstrual card is shown.
    val profileUiState = com.zenladex.ddot.rememberProfileHeadline()

    // Loads BMI and blood pressure records from two years before to one year after `now`
    // and pushes them into the card states. Only a blood pressure failure is logged.
    suspend fun loadVitals(now: Date = Date()) {
        // 63072000000 ms is 730 × 86400000, and 31536000000 ms is 365 days. The window is counted
        // in plain days, so leap days are not added.
        val from = Date(now.time - 63072000000L)
        val to = Date(now.time + 31536000000L)
        // A failed BMI load leaves bmiCardState holding its previous value.
        runCatching {
            healthRepository.getBmiRecords(from, to, 50)
        }.onSuccess { records ->
            bmiCardState = records.toWellnessBmiCardState()
        }.onFailure { error ->
            if (error is CancellationException) throw error
        }
        // The flag is raised after the BMI call has finished, so the blood pressure card shows
        // loading only during its own request.
        isLoadingBloodPressure = true
        // Rethrowing CancellationException lets a cancelled effect stop instead of having
        // runCatching treat the cancellation as an ordinary load failure.
        runCatching {
            healthRepository.getBpRecords(from, to, 50)
        }.onSuccess { records ->
            bloodPressureCardState = records.toWellnessBloodPressureCardState()
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w("WellnessPage", "Blood pressure load failed", error)
        }
        isLoadingBloodPressure = false
    }

    // Forwards to the loadWellnessCards overload with the repository and the current time, plus
    // one pair of lambdas per card: first the loading-flag setter, then the state setter. The
    // host's state reaches that overload only through these lambdas. Their order must match the
    // overload's parameter order, or one card's data would land in another card.
    suspend fun loadWellnessCards() {
        loadWellnessCards(
            healthRepository, Date(),
            { isLoadingStool = it }, { stoolWellnessCardState = it },
            { isLoadingUrine = it }, { urineWellnessCardState = it },
            { isLoadingMood = it }, { moodWellnessCardState = it },
            { isLoadingSleep = it }, { sleepWellnessCardState = it },
            { isLoadingSymptoms = it }, { symptomsWellnessCardState = it },
            { isLoadingMenstrual = it }, { menstrualWellnessCardState = it },
            { isLoadingRecovery = it }, { recoveryWellnessCardState = it },
        )
    }

    // Keyed on Unit, so it runs once when the host enters composition, not on recomposition. Each
    // fetch has its own runCatching, so a failed share or unread-count call does not stop the
    // later steps. Anything that escapes is logged under TAG.
    LaunchedEffect(Unit) {
        try {
            runCatching { shareRepository.listIncomingShares() }
                .onSuccess { shares ->
                    incomingShares =
                        if (FeatureFlags.isProfileSharingLifecycleUiEnabled(context)) {
                            shares.filter { it.isAccepted }
                        } else {
                            shares
                        }
                }
            runCatching { notificationsRepository.unreadCount() }
                .onSuccess { unreadNotificationCount = it.total }
            // The loads run in sequence, so the wellness cards start loading only after both
            // vitals requests have finished.
            loadVitals()
            loadWellnessCards()
        } catch (e: Throwable) {
            Log.w(TAG, "Initial wellness load failed", e)
        }
    }

    // Each new vitalsRefresh value restarts this effect and cancels any run still in progress. The
    // zero check skips the first composition, because the initial effect already loads vitals. For
    // example, the first save from the BP or BMI sheet moves 0 to 1 and triggers a reload.
    LaunchedEffect(vitalsRefresh) {
        if (vitalsRefresh == 0) return@LaunchedEffect
        loadVitals()
    }

    // One effect watches all seven counters, so a bump to any of them reloads all seven wellness
    // cards, not only the matching one. For example, moodRefresh going from 0 to 1 also refetches
    // stool, urine, sleep, symptoms, menstrual and recovery.
    LaunchedEffect(stoolRefresh, urineRefresh, moodRefresh, sleepRefresh, symptomsRefresh, menstrualRefresh, recoveryRefresh) {
        // The counters only ever increase, so all seven are zero only before the first save. That
        // is the first composition, which the initial effect already covers.
        if (stoolRefresh == 0 && urineRefresh == 0 && moodRefresh == 0 && sleepRefresh == 0 &&
            symptomsRefresh == 0 && menstrualRefresh == 0 && recoveryRefresh == 0
        ) {
            return@LaunchedEffect
        }
        loadWellnessCards()
    }

    // Each "log" callback only sets activeLogSheet. Each "details" callback navigates to a fixed
    // route string. Menstrual gets a log callback but no details route here.
    WellnessPageContent(
        userName = currentUserName,
        profilePhotoUrl = currentUserPhotoUrl,
        profileHeadline = profileUiState,
        showMenstrualCard = profileUiState.isFemale,
        incomingShares = incomingShares,
        unreadNotificationCount = unreadNotificationCount,
        onNotificationClick = { navController.navigate("Notifications") },
        onOpenSharedProfile = { share ->
            navController.navigate(SharedProfileRoutes.route(share.id, share.displayName))
        },
        onOpenPackages = { navController.navigate("SubscriptionPackages") },
        bloodPressureCardState = bloodPressureCardState,
        isLoadingBloodPressure = isLoadingBloodPressure,
        sleepWellnessCardState = sleepWellnessCardState,
        isLoadingSleep = isLoadingSleep,
        bmiCardState = bmiCardState,
        urineWellnessCardState = urineWellnessCardState,
        isLoadingUrine = isLoadingUrine,
        stoolWellnessCardState = stoolWellnessCardState,
        isLoadingStool = isLoadingStool,
        menstrualWellnessCardState = menstrualWellnessCardState,
        isLoadingMenstrual = isLoadingMenstrual,
        symptomsWellnessCardState = symptomsWellnessCardState,
        isLoadingSymptoms = isLoadingSymptoms,
        moodWellnessCardState = moodWellnessCardState,
        isLoadingMood = isLoadingMood,
        recoveryWellnessCardState = recoveryWellnessCardState,
        isLoadingRecovery = isLoadingRecovery,
        onLogBloodPressure = { activeLogSheet = WellnessLogSheet.BloodPressure },
        onOpenBpDetails = { navController.navigate("BloodPressureLogs") },
        onLogBmi = { activeLogSheet = WellnessLogSheet.Bmi },
        onOpenBmiDetails = { navController.navigate("BmiLogs") },
        onLogSleep = { activeLogSheet = WellnessLogSheet.Sleep },
        onOpenSleepDetails = { navController.navigate("SleepLogs") },
        onLogUrine = { activeLogSheet = WellnessLogSheet.Urine },
        onOpenUrineDetails = { navController.navigate("UrineLogs") },
        onLogBowel = { activeLogSheet = WellnessLogSheet.Bowel },
        onOpenBowelDetails = { navController.navigate("BowelLogs") },
        onLogMenstrual = { activeLogSheet = WellnessLogSheet.Menstrual },
        onLogSymptoms = { activeLogSheet = WellnessLogSheet.Symptoms },
        onOpenSymptomsDetails = { navController.navigate("SymptomsLogs") },
        onLogMood = { activeLogSheet = WellnessLogSheet.Mood },
        onOpenMoodDetails = { navController.navigate("MoodLogs") },
        onLogRecovery = { activeLogSheet = WellnessLogSheet.Recovery },
        onOpenRecoveryDetails = { navController.navigate("RecoveryLogs") },
        modifier = modifier,
    )

    // Dismissing the sheet, for example by swiping it down or tapping the scrim, clears
    // activeLogSheet, and the sheet then leaves composition.
    if (activeLogSheet != null) {
        // The container is transparent, so only what the entry sheet paints is visible. The scrim
        // dims the page in black at 0.28 alpha.
        ModalBottomSheet(
            onDismissRequest = { activeLogSheet = null },
            sheetState = sheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f),
        ) {
            // The BP and BMI sheets get one lambda plus embeddedInModal = true. The other sheets
            // get a lambda that only closes the sheet, then a lambda that also bumps that card's
            // counter, then true. BP and BMI share vitalsRefresh because loadVitals reloads both
            // records together.
            when (activeLogSheet) {
                WellnessLogSheet.BloodPressure -> EnterBpSheet(
                    {
                        activeLogSheet = null
                        vitalsRefresh++
                    },
                    embeddedInModal = true,
                )
                WellnessLogSheet.Bmi -> EnterBmiSheet(
                    {
                        activeLogSheet = null
                        vitalsRefresh++
                    },
                    embeddedInModal = true,
                )
                WellnessLogSheet.Sleep -> EnterSleepWellnessSheet(
                    { activeLogSheet = null },
                    {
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
                // Both remaining branches do nothing.
                null -> {}
                else -> {}
            }
        }
    }
}

// Small state accessors and setters used by the wellness page host to read and update card states,
// boolean flags, integer counters and the share list and log sheet state.

private fun readBmiCardState(
    state: MutableState<HomeBmiCardState>
): HomeBmiCardState {
    // Returns the snapshot value unchanged. Reading it during composition subscribes the caller to
    // later writes.
    val value = state.value
    return value
}

private fun readBloodPressureCardState(
    state: MutableState<HomeBloodPressureCardState>
): HomeBloodPressureCardState {
    val value = state.value
    return value
}

/**
 * The flag readers and writers each read or replace state.value and do nothing more.
 */
private fun readFlag12(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag13(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readStoolCardState(

    state: MutableState<StoolWellnessCardState>
): StoolWellnessCardState {
    val value = state.value
    return value
}

private fun readUrineCardState(

    state: MutableState<UrineWellnessCardState>
): UrineWellnessCardState {
    val value = state.value
    return value
}

private fun readMoodCardState(

    state: MutableState<MoodWellnessCardState>
): MoodWellnessCardState {
    val value = state.value
    return value
}

private fun readSleepCardState(

    state: MutableState<SleepWellnessCardState>
): SleepWellnessCardState {
    val value = state.value
    return value
}

private fun readSymptomsCardState(

    state: MutableState<SymptomsWellnessCardState>
): SymptomsWellnessCardState {
    val value = state.value
    return value
}

private fun readMenstrualCardState(

    state: MutableState<MenstrualWellnessCardState>
): MenstrualWellnessCardState {
    val value = state.value
    return value
}

private fun readRecoveryCardState(

    state: MutableState<RecoveryWellnessCardState>
): RecoveryWellnessCardState {
    val value = state.value
    return value
}

private fun readFlag36(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag37(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag39(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag40(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag42(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag43(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag45(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag46(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag48(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag49(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag51(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag52(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag54(
    state: MutableState<Boolean>
): Boolean {
    val value = state.value
    return value
}

private fun writeFlag55(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * intValue reads the primitive int held by MutableIntState without boxing it.
 */
private fun readIntState57(state: MutableIntState): Int = state.intValue

private fun readIntState60(state: MutableIntState): Int = state.intValue

private fun readIntState63(state: MutableIntState): Int = state.intValue

private fun readIntState66(state: MutableIntState): Int = state.intValue

private fun readIntState69(state: MutableIntState): Int = state.intValue

private fun readIntState72(state: MutableIntState): Int = state.intValue

private fun readIntState75(state: MutableIntState): Int = state.intValue

private fun readIntState78(state: MutableIntState): Int = state.intValue

private fun readShareList(state: MutableState<List<ShareDto>>): List<ShareDto> {
    return state.value
}

private fun readIntState84(state: MutableIntState): Int = state.intValue

/**
 * This takes a non-null MutableState<WellnessLogSheet>, while the host holds a nullable
 * WellnessLogSheet state.
 */
private fun readLogSheetState(state: MutableState<WellnessLogSheet>): WellnessLogSheet = state.value

/**
 * Picks the record with the latest parsed recordedAt; an empty list gives the default card.
 * Records whose date fails to parse rank as Long.MIN_VALUE, so any parseable record beats them. If
 * none parse, maxByOrNull keeps the first element. Locale.US keeps the decimal point a dot: BMI
 * 22.46 shows as "22.5", and 70.6 kg rounds to "71 kg".
 */
private fun List<BmiRecord>.toWellnessBmiCardState(): HomeBmiCardState {
    val latest = maxByOrNull {
        wellnessParseUtcDate(it.recordedAt)?.time ?: Long.MIN_VALUE
    } ?: return HomeBmiCardState()

    return HomeBmiCardState(
        dateText = latest.recordedAt.wellnessAsCardTime(),
        bmiValue = "%.1f".format(Locale.US, latest.bmi),
        weight = "%d kg".format(Locale.US, latest.weightKg.roundToInt()),
        height = "%d cm".format(Locale.US, latest.heightCm.roundToInt()),
        status = wellnessBmiStatusLabel(latest.bmi)
    )
}

/**
 * Sorts oldest first by parsed recordedAt. Unparseable dates sort to the front, and sortedBy keeps
 * ties in their original order. The latest reading is the last element. With records r1..r8,
 * readings is r8, r7, r6, r5, r4 (newest first), and trendValues is the systolic values of r3..r8
 * (oldest first). Fewer records simply give shorter lists. recordedOn is formatted with "—" passed
 * as the fallback.
 */
private fun List<BpRecord>.toWellnessBloodPressureCardState(): HomeBloodPressureCardState {
    if (isEmpty()) {
        return HomeBloodPressureCardState()
    }
    val sorted = sortedBy { wellnessParseUtcDate(it.recordedAt)?.time ?: Long.MIN_VALUE }
    val latest = sorted.last()
    val recent = sorted.takeLast(5).asReversed()
    return HomeBloodPressureCardState(
        recordedOn = AppDateTime.formatApiUtc(
            value = latest.recordedAt,
            pattern = "d MMM yyyy, h:mm a",
            fallback = "—",
            locale = Locale.US
        ),
        systolic = latest.systolic.toString(),
        diastolic = latest.diastolic.toString(),
        pulse = latest.pulse.toString(),
        trendValues = sorted.takeLast(6).map { it.systolic.toFloat() },
        readings = recent.map { record ->
            HomeBloodPressureReadingUi(
                id = record.id,
                systolic = record.systolic,
                diastolic = record.diastolic,
                pulse = record.pulse,
                recordedAt = record.recordedAt
            )
        }
    )
}

/**
 * Each boundary belongs to the higher band: 24.99 is "Healthy weight", but 25.0 is "Overweight".
 * NaN fails every comparison and falls through to "Obese".
 */
private fun wellnessBmiStatusLabel(value: Double): String {
    return when {
        value < 18.5 -> "Underweight"
        value < 25.0 -> "Healthy weight"
        value < 30.0 -> "Overweight"
        else -> "Obese"
    }
}

private fun String.wellnessAsCardTime(): String {
    // A blank timestamp shows "--" without calling the formatter.
    if (this.isBlank()) return "--"
    return AppDateTime.formatApiUtc(this, "MMM d, h:mm a")
}

private fun wellnessParseUtcDate(value: String?): Date? {
    // Null or blank input returns null before the parser is called. Otherwise the parser's
    // nullable result is returned as is, and callers rank null as Long.MIN_VALUE.
    if (value.isNullOrBlank()) return null
    return AppDateTime.parseApiUtc(value)
}
