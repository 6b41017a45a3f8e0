/*
 * Builds the read-only home of a profile that another user shares, driven by a set of remembered
 * states. refreshSharedProfile fills those states: it looks up the share, starts the per-part
 * loads in parallel, and stores each result after converting raw records into the card states the
 * dashboard cards take. The screen remembers the same states, passes them to
 * launchSharedProfileRefresh when a shareId is present, and recomposes as values arrive. Each card
 * appears only when the share's permissions grant it. The private helpers pick the newest record
 * by its parsed UTC time and format numbers with Locale.US.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpRecord
import com.zenladex.ddot.api.models.DietLogRecord
import com.zenladex.ddot.api.models.ExerciseLogRecord
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.LatestReading
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.SharePermissionsDto
import com.zenladex.ddot.api.models.StepsRecord
import com.zenladex.ddot.api.models.SummaryResponse
import com.zenladex.ddot.api.models.TrendPoint
import com.zenladex.ddot.api.toDisplayMessage
import com.zenladex.ddot.data.MedicalRecordDocument
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * These are the screen's background, main text, secondary text and icon tint colours.
 */
private val SharedHomeBg = Color(0xFFF2F5FA)
private val SharedHomeInk = Color(0xFF1A1F29)
private val SharedHomeSubtitle = Color(0xFF737A8A)
private val SharedHomeBrand = Color(0xFF0A6BA3)

/**
 * Loads what a share lets the viewer see of its profile, each part on its own so that one refused
 * or failing part leaves the others; the repository turns those failures into empty results.
 */
internal suspend fun refreshSharedProfile(
    repository: SharedProfileRepository,
    shareId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    share: MutableState<ShareDto?>,
    latestReading: MutableState<LatestReading?>,
    displayName: String,
    alertSettings: MutableState<AlertSettingsDto?>,
    trendPoints: MutableState<List<TrendPoint>>,
    glucoseSummary: MutableState<SummaryResponse?>,
    bmiCardState: MutableState<HomeBmiCardState>,
    bloodPressureCardState: MutableState<HomeBloodPressureCardState>,
    stepsCardState: MutableState<SharedProfileStepsCardState>,
    dietCardState: MutableState<HomeDietCardState>,
    exerciseCardState: MutableState<HomeExerciseCardState>,
    medicalRecords: MutableState<List<MedicalRecordDocument>>,
    sensorCardState: MutableState<HomeSensorCardState?>,
) {
    // The spinner shows and any earlier error is cleared before loading, so a refresh starts from
    // a clean state.
    isLoading.value = true
    errorMessage.value = null
    try {
        // coroutineScope makes the async loads children of this call. If one of them throws, the
        // others are cancelled and the exception reaches the catch below, instead of leaking past
        // this function.
        coroutineScope {
            // The share is looked up first, because its sharedProfileId is needed for the alert
            // settings and the medical-records load receives it.
            val resolvedShare = repository.getIncomingShare(shareId)
            share.value = resolvedShare
            // A missing share only sets the message. The loads below still run, and the permission
            // checks on screen fall back to their defaults while share stays null.
            if (resolvedShare == null) errorMessage.value = "$displayName's profile is not shared with you right now."
            // Every async starts here, so the network calls overlap while the alert settings and
            // latest reading are fetched in sequence below.
            val summary = async { SharedProfileSummaryDeferred(repository, shareId)(this) }
            val trends = async { SharedProfileTrendsDeferred(repository, shareId)(this) }
            val recent = async { SharedProfileRecentReadingsDeferred(repository, shareId)(this) }
            val steps = async { SharedProfileStepsDeferred(repository, shareId)(this) }
            val diet = async { SharedProfileDietDeferred(repository, shareId)(this) }
            val exercise = async { SharedProfileExerciseDeferred(repository, shareId)(this) }
            val medical = async { SharedProfileMedicalDeferred(resolvedShare, repository, shareId)(this) }
            val bmi = async { repository.getBmiRecords(shareId) }
            val bloodPressure = async { repository.getBloodPressureRecords(shareId) }
            // Alert settings are read on this coroutine because the sensor card needs their
            // thresholds before it can be built.
            val settings = repository.getAlertSettings(resolvedShare?.sharedProfileId)
            alertSettings.value = settings
            // The active sensor summary is preferred, and the plain latest reading is used only
            // when the summary comes back null.
            latestReading.value = repository.getActiveSensorSummary(shareId) ?: repository.getLatestReading(shareId)
            // The sensor card waits for the recent readings as well as the latest one, because the
            // trend arrow comes from the last two recent readings.
            sensorCardState.value = sharedSensorCardState(latestReading.value, recent.await(), settings)
            glucoseSummary.value = summary.await()
            trendPoints.value = trends.await()
            // Raw records are converted to card states here, so the composables only ever see
            // display strings and lists.
            bmiCardState.value = bmi.await().toSharedBmiCardState()
            bloodPressureCardState.value = bloodPressure.await().toSharedBloodPressureCardState()
            stepsCardState.value = steps.await().toSharedStepsCardState()
            dietCardState.value = diet.await().toSharedDietCardState()
            exerciseCardState.value = exercise.await().toSharedExerciseCardState()
            medicalRecords.value = medical.await()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Any other failure, including one from an async child, replaces the message with its
        // display text. States written before the failure keep their values.
        errorMessage.value = t.toDisplayMessage()
    }
    // isLoading is cleared after both the success and the error path.
    isLoading.value = false
}

/** The home of a profile shared with the user: its glucose, trends, logs and records, read-only. */
@Composable
fun SharedProfileHomeScreen(shareId: String?, displayName: String?, navController: NavHostController) {
    val context = LocalContext.current
    // The repository is obtained once per context rather than on every recomposition.
    val repository = remember(context) { SharedProfileRepository.get(context) }
    // The top bar title falls back to the shareId, then to an empty string, when no display name
    // is passed.
    val name = displayName ?: shareId.orEmpty()
    // Loading starts as true, so the spinner shows on the first frame, before the effect runs.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val share = remember { mutableStateOf<ShareDto?>(null) }
    val latestReading = remember { mutableStateOf<LatestReading?>(null) }
    val alertSettings = remember { mutableStateOf<AlertSettingsDto?>(null) }
    val trendPoints = remember { mutableStateOf<List<TrendPoint>>(emptyList()) }
    val glucoseSummary = remember { mutableStateOf<SummaryResponse?>(null) }
    val bmiCardState = remember { mutableStateOf(HomeBmiCardState()) }
    val bloodPressureCardState = remember { mutableStateOf(HomeBloodPressureCardState()) }
    val stepsCardState = remember { mutableStateOf(SharedProfileStepsCardState()) }
    val dietCardState = remember { mutableStateOf(HomeDietCardState()) }
    val exerciseCardState = remember { mutableStateOf(HomeExerciseCardState()) }
    val medicalRecords = remember { mutableStateOf<List<MedicalRecordDocument>>(emptyList()) }
    val sensorCardState = remember { mutableStateOf<HomeSensorCardState?>(null) }

    // Keyed on shareId, the effect restarts when the id changes, and the previous load is
    // cancelled.
    LaunchedEffect(shareId) {
        // A null or blank id never reaches the repository. It shows the cannot-open message and
        // stops the spinner.
        if (shareId.isNullOrBlank()) {
            errorMessage.value = context.getString(R.string.shared_profile_cannot_open)
            isLoading.value = false
        } else {
            launchSharedProfileRefresh(
                repository, shareId, isLoading, errorMessage, share, latestReading, name, alertSettings,
                trendPoints, glucoseSummary, bmiCardState, bloodPressureCardState, stepsCardState,
                dietCardState, exerciseCardState, medicalRecords, sensorCardState,
            )
        }
    }

    Scaffold(
        topBar = { DetailScreenTopAppBar(title = name, onBack = { navController.popBackStack() }) },
        containerColor = SharedHomeBg
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The error is shown above the cards, which are still drawn from whatever the states
            // hold.
            errorMessage.value?.let { Text(it, color = SettingsRed) }
            if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            // Until the share is known every part is asked for, and the server refuses what it doesn't grant.
            val permissions = share.value?.permissions ?: SharePermissionsDto(dietLogs = true, exerciseLogs = true)
            // Either glucose permission is enough for the glucose card, which shows a no-readings
            // subtitle when the sensor state is null.
            if (permissions.glucoseReadings || permissions.activeSensorSummary) SharedGlucoseCard(sensorCardState.value)
            // The 24-hour summary is hidden when it has no readings, so averages over zero
            // readings are never shown.
            if (permissions.glucoseSummary) glucoseSummary.value?.takeIf { it.readingsCount > 0 }?.let { SharedSummaryCard(it) }
            if (permissions.glucoseTrends && trendPoints.value.isNotEmpty()) {
                SharedProfileCard(stringResource(R.string.home_insights_trends_title), stringResource(R.string.shared_profile_trends_sub)) {
                    // The last six points of the list are shown in reverse order, each as an
                    // hour-of-day label and its mg/dL value.
                    trendPoints.value.takeLast(6).reversed().forEach {
                        SharedProfileLine(AppDateTime.formatApiUtc(it.timestamp, "h a"), "${it.glucoseMgdl} mg/dL")
                    }
                }
            }
            // The no-op callback stands in for the update action, because a shared profile is only
            // viewed here.
            if (permissions.bmi) BmiDashboardCard(state = bmiCardState.value, onUpdate = SharedProfileBmiUpdateNoOp, modifier = Modifier.clip(RoundedCornerShape(16.dp)))
            if (permissions.bloodPressure) {
                BloodPressureDashboardCard(
                    state = bloodPressureCardState.value,
                    onUpdate = SharedProfileBloodPressureUpdateNoOp,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                )
            }
            // The step lines show the strings already formatted by toSharedStepsCardState, along
            // with its source label.
            if (permissions.steps) stepsCardState.value.let { steps ->
                SharedProfileCard(stringResource(R.string.home_steps_title), steps.lastSynced) {
                    SharedProfileLine(stringResource(R.string.home_steps_today), steps.todaySteps)
                    SharedProfileLine(stringResource(R.string.home_steps_last_7), steps.weekSteps)
                    SharedProfileLine(stringResource(R.string.home_steps_last_30), steps.monthSteps)
                    Text(steps.sourceLabel, color = SharedHomeSubtitle, fontSize = 12.sp)
                }
            }
            if (permissions.dietLogs) SharedProfileCard(stringResource(R.string.add_item_diet_title), dietCardState.value.totalCaloriesText) {
                // Each diet item is an icon, title and value triple, destructured into one line.
                dietCardState.value.items.forEach { (icon, title, value) -> SharedProfileLine(title, value, icon) }
            }
            // The workout count, minutes and calories cover every exercise record returned, not a
            // single day. Up to three recent workouts are listed after them.
            if (permissions.exerciseLogs) exerciseCardState.value.let { exercise ->
                SharedProfileCard(stringResource(R.string.add_item_exercise_title), exercise.lastUpdateText) {
                    SharedProfileLine(stringResource(R.string.shared_profile_workouts), exercise.workoutCount)
                    SharedProfileLine(stringResource(R.string.exercise_minutes), exercise.durationMinutes)
                    SharedProfileLine(stringResource(R.string.shared_profile_calories_burned), exercise.caloriesBurned)
                    exercise.items.forEach { (icon, title, value) -> SharedProfileLine(title, value, icon) }
                }
            }
            // The subtitle switches to the no-records string for an empty list. Otherwise it
            // formats the record count into the records string.
            if (permissions.medicalRecords) {
                SharedProfileCard(
                    stringResource(R.string.reports_title),
                    if (medicalRecords.value.isEmpty()) stringResource(R.string.shared_profile_no_records)
                    else stringResource(R.string.shared_profile_records, medicalRecords.value.size),
                ) {
                    // Each record line shows its title, with its category and formatted date as
                    // the value.
                    medicalRecords.value.forEach { SharedProfileLine(it.displayTitle, "${it.category} • ${it.formattedDate()}", Icons.Default.Description) }
                }
            }
        }
    }
}

/**
 * A null state means no reading was found, so only the title and the no-readings subtitle are
 * drawn.
 */
@Composable
private fun SharedGlucoseCard(state: HomeSensorCardState?) {
    SharedProfileCard(
        stringResource(R.string.shared_profile_glucose),
        state?.let { "${it.lastUpdateLabel}: ${it.lastUpdate}" } ?: stringResource(R.string.shared_profile_no_readings),
    ) {
        if (state != null) SharedGlucoseValue(state)
    }
}

@Composable
private fun SharedGlucoseValue(state: HomeSensorCardState) {
    // The value is coloured by the target range: SettingsRed below lowThreshold, a second colour
    // above highThreshold, and a third colour in between. A value equal to either threshold counts
    // as in range.
    val color = when {
        state.glucoseValue < state.lowThreshold -> SettingsRed
        state.glucoseValue > state.highThreshold -> Color(0xFFF57C00)
        else -> Color(0xFF2E7D32)
    }
    // The when covers every SensorTrendDirection and maps each to an arrow placed after the value.
    val arrow = when (state.trendDirection) {
        SensorTrendDirection.Rising -> "↑"
        SensorTrendDirection.Falling -> "↓"
        SensorTrendDirection.Flat -> "→"
    }
    Text("${state.glucoseValue} mg/dL $arrow", color = color, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    SharedProfileLine(state.deviceLabel, state.statusLabel)
    // The target range line shows the thresholds from the alert settings. For example, 70 and 180
    // give "70–180 mg/dL".
    SharedProfileLine(stringResource(R.string.shared_profile_target_range), "${state.lowThreshold}–${state.highThreshold} mg/dL")
}

@Composable
private fun SharedSummaryCard(summary: SummaryResponse) {
    // The subtitle formats readingsCount into the readings string. The lines below round with
    // Locale.US, so a 123.6 average shows as "124 mg/dL".
    SharedProfileCard(stringResource(R.string.wellness_last_24_hours), stringResource(R.string.shared_profile_readings, summary.readingsCount)) {
        SharedProfileLine(stringResource(R.string.home_bs_avg), "%.0f mg/dL".format(Locale.US, summary.avgGlucose))
        SharedProfileLine(stringResource(R.string.home_insights_tir), "%.0f%%".format(Locale.US, summary.timeInRangePercent))
        SharedProfileLine(stringResource(R.string.home_bs_highest), "${summary.highValue} mg/dL")
        SharedProfileLine(stringResource(R.string.home_bs_lowest), "${summary.lowValue} mg/dL")
        // The estimated HbA1c keeps one decimal. For example, 6.84 becomes "6.8%".
        SharedProfileLine(stringResource(R.string.shared_profile_hba1c), "%.1f%%".format(Locale.US, summary.estimatedHba1c))
    }
}

/**
 * This is the white rounded card that frames every section on this screen. The title and subtitle
 * are always drawn, and the content lambda follows them.
 */
@Composable
private fun SharedProfileCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = SharedHomeInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = SharedHomeSubtitle, fontSize = 13.sp)
        content()
    }
}

/**
 * An optional leading icon, then a label that takes the spare width, then the value aligned at the
 * row's end.
 */
@Composable
private fun SharedProfileLine(label: String, value: String, icon: ImageVector? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        icon?.let { Icon(it, null, tint = SharedHomeBrand, modifier = Modifier.size(18.dp)) }
        Text(label, color = SharedHomeInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = SharedHomeSubtitle, fontSize = 15.sp)
    }
}

/**
 * An unparseable or null time maps to Long.MIN_VALUE. Such a record sorts first and never wins a
 * max over a record with a valid time.
 */
private fun millisOf(value: String?): Long = AppDateTime.parseApiUtc(value)?.time ?: Long.MIN_VALUE

/**
 * This formats API UTC times for card subtitles, as day, month, hour and minute.
 */
private fun cardTime(value: String?): String = AppDateTime.formatApiUtc(value, "d MMM, h:mm a")

/** The newest reading (the sensor's, else the latest of [recent]) with the direction of the last two. */
private fun sharedSensorCardState(latest: LatestReading?, recent: List<GlucoseReading>, settings: AlertSettingsDto): HomeSensorCardState? {
    // Recent readings are ordered by parsed time, oldest first, so takeLast gives the newest.
    val sorted = recent.sortedBy { millisOf(it.recordedAt) }
    // The latest reading is used if present, else the newest recent reading. With neither, there
    // is no card state at all.
    val reading = latest?.let { SharedDisplayReading(it.recordedAt, it.glucoseMgdl, it.sensorState) }
        ?: sorted.lastOrNull()?.let { SharedDisplayReading(it.recordedAt, it.glucoseMgdl, it.sensorState) }
        ?: return null
    // The change is between the two newest recent readings, even when the displayed value comes
    // from latest. With fewer than two readings it is 0.
    val change = sorted.takeLast(2).let { if (it.size == 2) it[1].glucoseMgdl - it[0].glucoseMgdl else 0 }
    // The status comes from sensorState with the first letter capitalised, so "ACTIVE" becomes
    // "Active", and it falls back to "Shared" when the state is null.
    return HomeSensorCardState(
        statusLabel = reading.sensorState?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Shared",
        glucoseValue = reading.glucoseMgdl,
        lastUpdate = cardTime(reading.recordedAt),
        lowThreshold = settings.lowThreshold,
        highThreshold = settings.highThreshold,
        trendDirection = when {
            // The direction needs a change of at least 5 mg/dL either way. For example, 120 then
            // 127 gives +7, which is Rising, and 120 then 118 gives −2, which is Flat.
            change >= 5 -> SensorTrendDirection.Rising
            change <= -5 -> SensorTrendDirection.Falling
            else -> SensorTrendDirection.Flat
        },
    )
}

private fun List<BmiRecord>.toSharedBmiCardState(): HomeBmiCardState {
    // Only the newest BMI record is shown. An empty list gives the default card state.
    val latest = maxByOrNull { millisOf(it.recordedAt) } ?: return HomeBmiCardState()
    return HomeBmiCardState(
        dateText = cardTime(latest.recordedAt),
        bmiValue = "%.1f".format(Locale.US, latest.bmi),
        weight = "%.0f kg".format(Locale.US, latest.weightKg),
        height = "%.0f cm".format(Locale.US, latest.heightCm),
        status = when {
            // The bands are half-open. For example, 24.9 gives "Healthy weight" and 25.0 gives
            // "Overweight".
            latest.bmi < 18.5 -> "Underweight"
            latest.bmi < 25.0 -> "Healthy weight"
            latest.bmi < 30.0 -> "Overweight"
            else -> "Obese"
        },
    )
}

internal fun List<BpRecord>.toSharedBloodPressureCardState(): HomeBloodPressureCardState {
    // Records are sorted oldest first, so the last one is the newest and takeLast picks recent
    // entries.
    val sorted = sortedBy { millisOf(it.recordedAt) }
    val latest = sorted.lastOrNull() ?: return HomeBloodPressureCardState()
    return HomeBloodPressureCardState(
        recordedOn = cardTime(latest.recordedAt),
        systolic = latest.systolic.toString(),
        diastolic = latest.diastolic.toString(),
        pulse = latest.pulse.toString(),
        trendValues = sorted.takeLast(6).map { it.systolic.toFloat() },
        readings = sorted.takeLast(5).asReversed().map { HomeBloodPressureReadingUi(it.id, it.systolic, it.diastolic, it.pulse, it.recordedAt) },
    )
}

private fun List<StepsRecord>.toSharedStepsCardState(): SharedProfileStepsCardState {
    // An empty list returns the default state before maxBy, which would throw on an empty list.
    if (isEmpty()) return SharedProfileStepsCardState()
    val today = LocalDate.now()
    // The steps of the last [days] days, today included; a date that doesn't parse counts in none.
    fun within(days: Long) = filter { r ->
        runCatching { LocalDate.parse(r.date.take(10)) }.getOrNull()?.let { !it.isBefore(today.minusDays(days - 1)) && !it.isAfter(today) } == true
    }.sumOf { it.steps }
    // The newest record is chosen by comparing the date strings, and its updatedAt is shown when
    // present, otherwise its date.
    val newest = maxBy { it.date }
    return SharedProfileStepsCardState(
        lastSynced = "Last synced ${cardTime(newest.updatedAt ?: newest.date)}",
        todaySteps = within(1).toString(),
        weekSteps = within(7).toString(),
        monthSteps = within(30).toString(),
        trendValues = sortedBy { it.date }.takeLast(7).map { it.steps.toFloat() },
    )
}

internal fun List<DietLogRecord>.toSharedDietCardState(): HomeDietCardState {
    // The newest meal fixes the day that the calorie total covers.
    val newest = maxByOrNull { millisOf(it.recordedAt) } ?: return HomeDietCardState()
    val day = AppDateTime.formatApiUtc(newest.recordedAt, "yyyy-MM-dd")
    // Meals are grouped by their formatted "yyyy-MM-dd" day, and a missing calorie value counts as
    // 0. For example, 450 and 300 kcal on the same day give "750 kcal".
    val calories = filter { AppDateTime.formatApiUtc(it.recordedAt, "yyyy-MM-dd") == day }.sumOf { it.totalCalories ?: 0.0 }
    return HomeDietCardState(
        totalCaloriesText = "%.0f kcal on %s".format(Locale.US, calories, AppDateTime.formatApiUtc(newest.recordedAt, "d MMM")),
        items = sortedByDescending { millisOf(it.recordedAt) }.take(3).map { meal ->
            Triple(Icons.Default.Restaurant, meal.mealType.lowercase().replaceFirstChar { it.uppercase() }, "%.0f kcal".format(Locale.US, meal.totalCalories ?: 0.0))
        },
    )
}

private fun List<ExerciseLogRecord>.toSharedExerciseCardState(): HomeExerciseCardState {
    // The newest workout supplies only the last-update text. An empty list gives the default
    // state.
    val newest = maxByOrNull { millisOf(it.loggedAt) } ?: return HomeExerciseCardState()
    return HomeExerciseCardState(
        lastUpdateText = "Last workout ${cardTime(newest.loggedAt)}",
        workoutCount = size.toString(),
        durationMinutes = sumOf { it.durationMinutes }.toString(),
        caloriesBurned = sumOf { it.caloriesBurned ?: 0 }.toString(),
        items = sortedByDescending { millisOf(it.loggedAt) }.take(3).map { Triple(Icons.Default.FitnessCenter, it.exerciseType, "${it.durationMinutes} min") },
    )
}
