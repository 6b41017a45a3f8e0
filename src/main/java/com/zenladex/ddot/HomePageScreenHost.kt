/*
 * Loads the home dashboard in one pass and turns it into card states for whichever home layout is
 * chosen. HomePageScreenHost keeps a refresh counter, and each new value reruns loadHomeDashboard.
 * That function starts every repository call at once and waits for them all, while part turns any
 * failed call into that section's empty value. The blood sugar card is rebuilt from the loaded
 * data when the data or the chart range changes, and the sensor card is rebuilt on each
 * composition from the stored sensor and the live BLE session. Quick-entry sheets open when
 * activeQuickSheet is set, and their saves bump the same counter.
 */
package com.zenladex.ddot

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.NutritionRepository
import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.ShareDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One day in milliseconds, 86,400,000, as a Long. With it, 30 * DayMillis = 2,592,000,000 stays
 * exact, where Int arithmetic would pass 2,147,483,647 and overflow.
 */
private const val DayMillis = 24L * 60 * 60 * 1000

/** Everything the home page shows, loaded together from the user's records. */
private data class HomeDashboardData(
    val readings: List<GlucoseReading> = emptyList(),
    val lowThreshold: Int = 70,
    val highThreshold: Int = 180,
    val chartEvents: (Long, Long) -> List<HomeGlucoseChartEvent> = { _, _ -> emptyList() },
    val insights: HomeInsightsCardState = HomeInsightsCardState(),
    val mealImpact: MealImpactDashboardState = MealImpactDashboardState(),
    val activity: ActivityDashboardState = ActivityDashboardState(),
    val insulin: InsulinDashboardState = InsulinDashboardState(),
    val medications: MedicationsDashboardState = MedicationsDashboardState(),
    val steps: StepsDashboardState = StepsDashboardState(),
    val bloodPressure: HomeBloodPressureCardState = HomeBloodPressureCardState(),
    val diet: HomeDietCardState = HomeDietCardState(),
    val incomingShares: List<ShareDto> = emptyList(),
    val unreadNotifications: Int = 0,
)

/** A part that fails (offline, refused) falls back to its empty value and leaves the others. */
private suspend fun <T> part(fallback: T, load: suspend () -> T): T = try {
    // The load runs once in the caller's coroutine, and nothing is retried.
    load()
} catch (e: CancellationException) {
    // Cancellation is rethrown so that a replaced or abandoned refresh stops, instead of quietly
    // returning the fallback.
    throw e
} catch (_: Throwable) {
    // Every other Throwable, Errors included, gives the fallback, and the failure is not reported
    // anywhere.
    fallback
}

/**
 * Starts each load as a child of one coroutineScope, so they run at the same time and the function
 * returns only after all of them finish. Because part absorbs failures, one failed call never
 * cancels its siblings. activeDeviceId is used only by the insights builder.
 */
private suspend fun loadHomeDashboard(
    glucose: GlucoseRepository,
    health: HealthRepository,
    nutrition: NutritionRepository,
    shares: ShareRepository,
    notifications: NotificationsRepository,
    alerts: AlertSettingsRepository,
    activeDeviceId: String?,
): HomeDashboardData = coroutineScope {
    // Read once, so every window below and the insights all end at the same instant.
    val now = ServerTimeProvider.trustedCurrentTimeMillis()
    // The 30-day window covers readings, steps and blood pressure, and the 7-day window covers
    // insulin and exercise.
    val from30d = Date(now - 30 * DayMillis)
    val from7d = Date(now - 7 * DayMillis)
    val to = Date(now)
    // Asks for at most 1000 readings in the 30-day window; every chart, stat and insight below
    // works only from what comes back.
    val readings = async { part(emptyList()) { glucose.getReadings(limit = 1000, from = from30d, to = to) } }
    // The cached settings are the fallback, and they are read when this line runs, before the
    // fetch, even if the fetch then succeeds.
    val settings = async { part(alerts.cachedAlertSettings()) { alerts.getAlertSettings() } }
    val insulinLogs = async { part(emptyList()) { health.getInsulinLogs(from7d, to) } }
    // Intakes cover only the last 24 hours and are used only for chart events.
    val intakes = async { part(emptyList()) { health.listIntakesInRange(Date(now - DayMillis), to) } }
    // Today's intakes feed only the medications card.
    val todayIntakes = async { part(emptyList()) { health.listTodayIntakesUtc() } }
    val medications = async { part(emptyList()) { health.listMedications() } }
    val urine = async { part(emptyList()) { health.listUrineWellness() } }
    val bowel = async { part(emptyList()) { health.listStoolWellness() } }
    // Unlike the other parts, a failure here is marked with loadFailed = true, so the card can
    // tell a failure from having no data.
    val meal = async { part(MealImpactDashboardState(loadFailed = true)) { nutrition.loadMealImpactDashboard().toMealImpactDashboardState() } }
    val exercise = async { part(emptyList()) { health.getExerciseLogs(from7d, to) } }
    val steps = async { part(emptyList()) { health.getStepsRecords(from30d, to) } }
    val bp = async { part(emptyList()) { health.getBpRecords(from30d, to) } }
    val diet = async { part(emptyList()) { health.getDietLogs(to) } }
    // Only accepted shares are kept, so pending invites never reach the header.
    val incoming = async { part(emptyList()) { shares.listIncomingShares().filter { it.isAccepted } } }
    val unread = async { part(0) { notifications.unreadCount().account } }
    // Awaiting in this order does not slow anything down, because every request started above.
    val alertSettings = settings.await()
    val allReadings = readings.await()
    // The newest reading is chosen by its parsed time, and an unparseable time counts as 0, so it
    // loses to any parsed one. With no readings, latest is null and the current glucose passed on
    // is 0.
    val latest = allReadings.maxByOrNull { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L }
    val insulin = insulinLogs.await()
    val taken = intakes.await()
    val urineRecords = urine.await()
    val bowelRecords = bowel.await()
    // The remaining deferred values are awaited inside the argument list as each one is needed.
    HomeDashboardData(
        readings = allReadings,
        lowThreshold = alertSettings.lowThreshold,
        highThreshold = alertSettings.highThreshold,
        chartEvents = { start, end ->
            buildHomeGlucoseChartEvents(insulin, taken, urineRecords, bowelRecords, start, end) {
                // The closure keeps the loaded insulin, intake, urine and bowel lists, so the card
                // can ask for events in any window later without reloading. A timestamp that fails
                // to parse reaches the builder as null.
                AppDateTime.parseApiUtc(it)?.time
            }
        },
        insights = buildHomeInsightsCardState(
            readings = allReadings,
            currentGlucose = latest?.glucoseMgdl ?: 0,
            alertLow = alertSettings.lowThreshold,
            alertHigh = alertSettings.highThreshold,
            effectiveShortWindowDeviceId = activeDeviceId,
            nowMillis = now,
        ),
        mealImpact = meal.await(),
        activity = exercise.await().toActivityDashboardState(),
        insulin = insulin.toInsulinDashboardState(),
        medications = medications.await().toMedicationsDashboardState(todayIntakes.await()),
        steps = steps.await().toStepsDashboardState(),
        bloodPressure = bp.await().toSharedBloodPressureCardState(),
        diet = diet.await().toSharedDietCardState(),
        incomingShares = incoming.await(),
        unreadNotifications = unread.await(),
    )
}

/** The blood sugar card for the chosen range: the readings inside it, their stats and events. */
internal fun buildHomeBloodSugarCardState(
    readings: List<GlucoseReading>,
    range: GlucoseChartRange,
    lowThreshold: Int,
    highThreshold: Int,
    nowMillis: Long,
    events: (Long, Long) -> List<HomeGlucoseChartEvent> = { _, _ -> emptyList() },
): HomeBloodSugarCardState {
    // A range of 4 hours starts 4 * 3,600,000 = 14,400,000 ms before nowMillis.
    val windowStart = nowMillis - range.hours * 3_600_000L
    // Drops readings whose time fails to parse or falls outside windowStart..nowMillis. Both ends
    // are included, so readings stamped after now are dropped.
    val points = readings.mapNotNull { reading ->
        val time = AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: return@mapNotNull null
        if (time !in windowStart..nowMillis) return@mapNotNull null
        HomeGlucoseChartPoint(time, reading.glucoseMgdl.toFloat(), reading.recordedAt)
    }.sortedBy { it.timeMillis }
    val base = HomeBloodSugarCardState(
        selectedRange = range,
        alertRangeText = formatBloodSugarAlertRange(lowThreshold, highThreshold),
        highThreshold = highThreshold,
        lowThreshold = lowThreshold,
        chartWindowStartMillis = windowStart,
        chartWindowEndMillis = nowMillis,
    )
    // With no readings at all, the base state is returned without a footer. With readings that all
    // fall outside the window, the footer names the range label. In both cases hasData is not set.
    if (points.isEmpty()) {
        return if (readings.isEmpty()) base else base.copy(footerText = "No readings in the last ${range.label}")
    }
    val values = points.map { it.value }
    val average = values.average()
    // maxBy and minBy cannot throw here because points is not empty. On ties the first match wins,
    // which is the earliest point after the sort.
    val high = points.maxBy { it.value }
    val low = points.minBy { it.value }
    // The percent is truncated integer arithmetic, and both thresholds count as in range. For
    // example, 7 of 9 values in range gives 700 / 9 = 77.
    val inRange = values.count { it >= lowThreshold && it <= highThreshold } * 100 / values.size
    // The labels mark the window's start, its midpoint and its end. The HbA1c footer uses (average
    // + 46.7) / 28.7, so an average of 154 gives 200.7 / 28.7 ≈ 6.99, shown as "7.0". Locale.US
    // keeps the decimal point a dot.
    return base.copy(
        hasData = true,
        chartPoints = points,
        chartValues = values,
        chartLabels = listOf(windowStart, (windowStart + nowMillis) / 2, nowMillis)
            .map { AppDateTime.format(Date(it), "h:mm a") },
        averageGlucose = average.roundToInt().toString(),
        timeInRangePercent = inRange.toString(),
        highestValue = high.value.roundToInt().toString(),
        highestTime = AppDateTime.formatApiUtc(high.recordedAt, "h:mm a"),
        lowestValue = low.value.roundToInt().toString(),
        lowestTime = AppDateTime.formatApiUtc(low.recordedAt, "h:mm a"),
        footerText = String.format(Locale.US, "Estimated HbA1c %.1f%%", (average + 46.7) / 28.7),
        chartEvents = events(windowStart, nowMillis),
    )
}

/** The sensor card from the stored sensor, the live BLE session and the newest reading. */
private fun homeSensorCardState(
    store: SensorStatusStore,
    ble: BleSessionSnapshot,
    readings: List<GlucoseReading>,
    lowThreshold: Int,
    highThreshold: Int,
    nowMillis: Long,
): HomeSensorCardState {
    // Sorts every reading by parsed time, putting unparseable ones first at 0, and keeps the
    // newest two.
    val recent = readings.sortedBy { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L }.takeLast(2)
    val latest = recent.lastOrNull()
    // The change is the newest value minus the one before it, and it is 0 when fewer than two
    // readings exist.
    val change = if (recent.size == 2) recent[1].glucoseMgdl - recent[0].glucoseMgdl else 0
    val expiresMillis = AppDateTime.parseApiUtc(store.expiresAt)?.time
    val expiresIn = expiresMillis?.let {
        // Long division truncates and the floor is 0, so an expired sensor shows "0h". For
        // example, 50 hours left gives "2d 2h" and 23 gives "23h".
        val hours = ((it - nowMillis) / 3_600_000L).coerceAtLeast(0)
        if (hours >= 24) "${hours / 24}d ${hours % 24}h" else "${hours}h"
    } ?: "--"
    // The live BLE time and glucose win over the newest downloaded reading, and the glucose falls
    // back to 0 when neither exists.
    val liveAt = ble.lastMeasurementAt ?: latest?.recordedAt
    return HomeSensorCardState(
        deviceLabel = formatDeviceDisplayName(store.deviceId, store.serialNumber),
        serialNumber = formatSensorDisplaySerial(store.serialNumber),
        statusLabel = deriveSensorStatusLabel(store.status),
        statusDetailValue = expiresIn,
        expiresIn = expiresIn,
        glucoseValue = ble.lastGlucoseMgdl ?: latest?.glucoseMgdl ?: 0,
        lastUpdate = liveAt?.let { AppDateTime.formatApiUtc(it, "d MMM, h:mm a") } ?: "No readings yet",
        installedOn = store.sessionStartAt?.let { AppDateTime.formatApiUtc(it, "d MMM yyyy") } ?: "--",
        installationTime = store.sessionStartAt?.let { AppDateTime.formatApiUtc(it, "h:mm a") } ?: "--",
        lowThreshold = lowThreshold,
        highThreshold = highThreshold,
        trendDirection = when {
            // The trend compares the last two readings against ±5 mg/dL. For example, 120 to 126
            // is +6 and Rising, while 120 to 116 is −4 and Flat.
            change >= 5 -> SensorTrendDirection.Rising
            change <= -5 -> SensorTrendDirection.Falling
            else -> SensorTrendDirection.Flat
        },
        disposalMessage = expiredSensorDisposalMessage(store.status, store.expiresAt),
    )
}

/**
 * The Home tab: loads the signed-in user's glucose, logs, shares and notifications, shows them in
 * the chosen layout, and opens the entry sheets and screens its cards lead to. A save in a sheet,
 * a new BLE reading in the cache, or a return to the tab reloads the data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomePageScreenHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    homePageLayout: HomePageLayout = HomePageLayout.IosNutrition,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each repository is looked up once per context and reused across recompositions.
    val glucoseRepository = remember(context) { GlucoseRepository.get(context) }
    val healthRepository = remember(context) { HealthRepository.get(context) }
    val nutritionRepository = remember(context) { NutritionRepository.get(context) }
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val notificationsRepository = remember(context) { NotificationsRepository.get(context) }
    val alertSettingsRepository = remember(context) { AlertSettingsRepository.get(context) }
    val sensorStatusStore = remember(context) { SensorStatusStore.get(context) }
    // Collecting the session as state means every new BLE snapshot recomposes the host, which
    // rebuilds the sensor card.
    val bleSession by remember(context) { D3BleSessionManager.get(context).session }.collectAsState()

    // Every increment reruns the load effect, and sheet saves and cache updates all go through
    // this counter.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Null means that no sheet is open.
    val activeQuickSheet = remember { mutableStateOf<HomeQuickSheet?>(null) }
    // Plain remember, so the chosen range goes back to H4 whenever this state is recreated.
    val chartRange = remember { mutableStateOf(GlucoseChartRange.H4) }
    val isLoading = remember { mutableStateOf(true) }
    // Until the first load ends, the cards see the defaults, including thresholds of 70 and 180.
    val data = remember { mutableStateOf(HomeDashboardData()) }
    val inventoryCount = remember { mutableIntStateOf(0) }

    // Lives as long as the host stays composed with the same context, and hands each cache update
    // to InsightsRefreshCollector, which is given refreshKey.
    LaunchedEffect(context) {
        GlucoseReadingsSqlCache.get(context).updates.collect(InsightsRefreshCollector(refreshKey))
    }
    // Runs once on entry and again for each new counter value. A new value cancels the load in
    // progress, which part lets through.
    LaunchedEffect(refreshKey.intValue) {
        // Set before the fetch so that the cards show their loading state during a reload too.
        isLoading.value = true
        data.value = loadHomeDashboard(
            glucoseRepository, healthRepository, nutritionRepository, shareRepository,
            notificationsRepository, alertSettingsRepository, sensorStatusStore.deviceId,
        )
        // Counted after the dashboard loads. No cached profile id, or any failure, gives 0.
        inventoryCount.intValue = part(0) {
            val profileId = AuthRepository.get(context).getCachedPrimaryProfileId() ?: return@part 0
            D3SensorInventoryStore.get(context).cachedDevices(profileId).count {
                // A device counts only if it is not marked unpaired (null counts as paired) and
                // its latest session is not expired.
                it.isUnpaired != true && !isExpiredSensorState(it.latestSession?.status, it.latestSession?.expiresAt)
            }
        }
        // Reached only if the load was not cancelled. A replacing run sets the flag again itself.
        isLoading.value = false
    }

    // Read on every composition, but the remembered blood sugar state keeps the now of its last
    // rebuild as its window end.
    val now = ServerTimeProvider.trustedCurrentTimeMillis()
    val dashboard = data.value
    val bloodSugarCardState = remember(dashboard, chartRange.value) {
        buildHomeBloodSugarCardState(
            dashboard.readings, chartRange.value, dashboard.lowThreshold, dashboard.highThreshold, now,
            dashboard.chartEvents,
        )
    }
    // Not remembered, so it is rebuilt on every composition, which picks up each BLE change.
    val sensorCardState = homeSensorCardState(
        sensorStatusStore, bleSession, dashboard.readings, dashboard.lowThreshold, dashboard.highThreshold, now,
    )
    // The expired banner wins: the empty state shows only when there is no banner and no usable
    // sensor.
    val showExpiredBanner = sensorStatusStore.shouldShowExpiredBanner()
    val showSensorEmptyState = !showExpiredBanner &&
        !hasUsableHomeSensorForHomeCard(sensorStatusStore, inventoryCount.intValue, bleSession.state)
    // Setting the state composes the bottom sheet further down.
    val openQuickSheet = { sheet: HomeQuickSheet -> activeQuickSheet.value = sheet }
    val onOpenSharedProfile = { share: ShareDto ->
        navController.navigate(SharedProfileRoutes.route(share.id, share.displayName))
    }

    // Both layouts get the same loaded data, but they route some actions differently, and only the
    // new layout receives the banner and empty-state flags.
    when (homePageLayout) {
        HomePageLayout.IosNutrition -> NewHomePageContent(
            onEnterManual = { openQuickSheet(HomeQuickSheet.Calibration) },
            onChartAddTap = { openQuickSheet(HomeQuickSheet.ChartQuickAdd) },
            onOpenBloodDonors = { navController.navigate("BloodDonorsPage") },
            onEnterDiet = { openQuickSheet(HomeQuickSheet.Diet) },
            onOpenDietDetails = { navController.navigate("DietLogs") },
            onEnterExercise = { openQuickSheet(HomeQuickSheet.Exercise) },
            onOpenActivityDetails = { navController.navigate("ActivityLogs") },
            onOpenInsulin = { openQuickSheet(HomeQuickSheet.Insulin) },
            onOpenInsulinDetails = { navController.navigate("InsulinLogs") },
            onOpenMedications = { navController.navigate("Medications") },
            onAddMedicationFromHome = { openQuickSheet(HomeQuickSheet.AddMedication) },
            onOpenSteps = { navController.navigate("SyncSteps") },
            onOpenWellness = { navController.navigate("WellnessPage") },
            onOpenPackages = { navController.navigate("SubscriptionPackages") },
            onSensorCardTap = { navController.navigate("Sensor14DayReport") },
            incomingShares = dashboard.incomingShares,
            unreadNotificationCount = dashboard.unreadNotifications,
            onNotificationClick = { navController.navigate("Notifications") },
            onOpenSharedProfile = onOpenSharedProfile,
            onChartRangeSelected = { chartRange.value = it },
            showSensorEmptyState = showSensorEmptyState,
            showExpiredBanner = showExpiredBanner,
            onRemovedExpiredSensor = {
                scope.launch {
                    // Unpairs a removable sensor if one resolves, then dismisses the banner, then
                    // navigates. All of it runs in the host's scope, so it is cancelled if the
                    // host leaves composition first.
                    val coordinator = SensorUnpairCoordinator.get(context)
                    coordinator.resolveRemovableSensor()?.let { coordinator.unpairSensor(it) }
                    sensorStatusStore.dismissExpiredBanner()
                    navController.navigate("WatchVideo")
                }
            },
            onConnectSensor = { navController.navigate("WatchVideo") },
            sensorCardState = sensorCardState,
            bloodSugarCardState = bloodSugarCardState,
            mealImpactDashboardState = dashboard.mealImpact,
            activityDashboardState = dashboard.activity,
            isLoadingDiet = isLoading.value,
            isLoadingExercise = isLoading.value,
            insightsCardState = dashboard.insights,
            insulinDashboardState = dashboard.insulin,
            isLoadingInsulinLogs = isLoading.value,
            medicationsDashboardState = dashboard.medications,
            isLoadingMedications = isLoading.value,
            stepsDashboardState = dashboard.steps,
            isLoadingSteps = isLoading.value,
            modifier = modifier,
        )
        // Here connecting a sensor goes to ConnectD3, while the other layout sends it to
        // WatchVideo.
        HomePageLayout.Classic -> HomePageContent(
            onEnterManual = { openQuickSheet(HomeQuickSheet.Calibration) },
            onEnterBmi = { openQuickSheet(HomeQuickSheet.Bmi) },
            onEnterBp = { openQuickSheet(HomeQuickSheet.BloodPressure) },
            onEnterDiet = { openQuickSheet(HomeQuickSheet.Diet) },
            toDeviceConnection = { navController.navigate("ConnectD3") },
            toTabletConnection = { navController.navigate("WatchVideo") },
            toEditTabletNickname = { navController.navigate("PersonalSettings") },
            toLogs = { navController.navigate("GlucoseReadings") },
            toOrderDevice = { navController.navigate("SubscriptionPackages") },
            onChartRangeSelected = { chartRange.value = it },
            modifier = modifier,
            onChartAddTap = { openQuickSheet(HomeQuickSheet.ChartQuickAdd) },
            onOpenBpDetails = { navController.navigate("BloodPressureLogs") },
            onOpenDietDetails = { navController.navigate("DietLogs") },
            onOpenSteps = { navController.navigate("SyncSteps") },
            onNotificationClick = { navController.navigate("Notifications") },
            onOpenSharedProfile = onOpenSharedProfile,
            unreadNotificationCount = dashboard.unreadNotifications,
            incomingShares = dashboard.incomingShares,
            onSensorCardTap = { navController.navigate("Sensor14DayReport") },
            sensorCardState = sensorCardState,
            bloodSugarCardState = bloodSugarCardState,
            bloodPressureCardState = dashboard.bloodPressure,
            stepsDashboardState = dashboard.steps,
            isLoadingSteps = isLoading.value,
            dietCardState = dashboard.diet,
        )
    }

    // The sheet exists only while a sheet is set. AddMedication opens fully expanded on white, and
    // every other sheet uses a transparent container.
    activeQuickSheet.value?.let { sheet ->
        ModalBottomSheet(
            onDismissRequest = DismissQuickSheet(activeQuickSheet),
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = sheet == HomeQuickSheet.AddMedication),
            containerColor = if (sheet == HomeQuickSheet.AddMedication) Color.White else Color.Transparent,
            scrimColor = Color.Black.copy(alpha = 0.28f),
        ) {
            // Gets the state holders themselves, so the sheet can close itself and start a reload.
            HomeQuickSheetContent(sheet, activeQuickSheet, refreshKey, healthRepository, navController)
        }
    }
}

/** The entry sheet for [sheet]; a save reloads the home data, closing clears the sheet. */
@Composable
private fun HomeQuickSheetContent(
    sheet: HomeQuickSheet,
    activeQuickSheet: MutableState<HomeQuickSheet?>,
    refreshKey: MutableIntState,
    healthRepository: HealthRepository,
    navController: NavHostController,
) {
    // Sheet work launched in this scope is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Re-created only if the activeQuickSheet holder changes.
    val close = remember(activeQuickSheet) { CloseQuickSheet(activeQuickSheet) }
    // The increment reloads the dashboard, and the trailing Unit gives the lambda the () -> Unit
    // type the sheets take.
    val saved = { refreshKey.intValue++; Unit }
    when (sheet) {
        // The selection handler is remembered without keys, so it keeps the first scope and
        // repository it was given.
        HomeQuickSheet.ChartQuickAdd -> HomeChartQuickAddSheet(
            onDismiss = close,
            onSelect = remember { ChartQuickAddSelectionHandler(scope, healthRepository, activeQuickSheet) },
        )
        // This sheet has no separate save callback, so any dismissal both closes the sheet and
        // reloads the data.
        HomeQuickSheet.Calibration -> EnterBGManualSheet(onDismiss = { close(); saved() }, embeddedInModal = true)
        HomeQuickSheet.Bmi -> EnterBmiSheet(onDismiss = close, onSaved = saved, embeddedInModal = true)
        HomeQuickSheet.BloodPressure -> EnterBpSheet(onDismiss = close, onSaved = saved, embeddedInModal = true)
        HomeQuickSheet.Diet -> EnterDietSheet(onDismiss = close, onSaved = saved, embeddedInModal = true)
        HomeQuickSheet.Exercise -> EnterExerciseSheet(onDismiss = close, onSaved = saved, showCollapseHomeButton = false)
        HomeQuickSheet.BowelMovement -> EnterStoolWellnessSheet(onDismiss = close, onSaved = IncrementStoolWellnessRefresh(refreshKey))
        HomeQuickSheet.Urine -> EnterUrineWellnessSheet(onDismiss = ClearUrineQuickSheet(activeQuickSheet), onSaved = IncrementUrineWellnessRefresh(refreshKey))
        HomeQuickSheet.Mood -> EnterMoodWellnessSheet(onDismiss = ClearMoodQuickSheet(activeQuickSheet), onSaved = IncrementMoodWellnessRefresh(refreshKey))
        HomeQuickSheet.Sleep -> EnterSleepWellnessSheet(onDismiss = ClearSleepQuickSheet(activeQuickSheet), onSaved = IncrementSleepWellnessRefresh(refreshKey))
        HomeQuickSheet.Symptoms -> EnterSymptomsWellnessSheet(onDismiss = ClearSymptomsQuickSheet(activeQuickSheet), onSaved = IncrementSymptomsWellnessRefresh(refreshKey))
        HomeQuickSheet.Menstrual -> EnterMenstrualWellnessSheet(onDismiss = ClearMenstrualQuickSheet(activeQuickSheet), onSaved = IncrementMenstrualWellnessRefresh(refreshKey))
        HomeQuickSheet.Recovery -> EnterRecoveryWellnessSheet(onDismiss = ClearRecoveryQuickSheet(activeQuickSheet), onSaved = IncrementRecoveryWellnessRefresh(refreshKey))
        HomeQuickSheet.Insulin -> EnterInsulinSheet(showSheet = true, onDismiss = ClearInsulinQuickSheet(activeQuickSheet), onSaved = IncrementInsulinCardRefresh(refreshKey))
        // This sheet closes through onDone rather than onDismiss.
        HomeQuickSheet.AddMedication -> AddMedicationSheet(existingRecord = null, onSaved = saved, onDone = ClearAddMedicationQuickSheet(activeQuickSheet))
        // Medications is not a sheet, so the effect clears it and navigates. Both calls run in one
        // step without suspending, so clearing the state, which removes this branch at the next
        // recomposition, does not stop the navigation.
        HomeQuickSheet.Medications -> LaunchedEffect(sheet) {
            close()
            navController.navigate("Medications")
        }
    }
}
