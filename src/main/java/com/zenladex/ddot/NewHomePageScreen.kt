/*
 * Builds the Compose home dashboard as one scrolling list of keyed cards on a pale background,
 * with a scrim of the same color pinned over the top. NewHomePageContent reads only the current
 * user's name and photo itself. Each card's state, loading flag and tap handlers arrive as
 * parameters, so the caller owns data loading and navigation. Cards go through newHomeSection,
 * which wraps each one in a lazy item with a fixed string key. ClassicHomePreviewScreen shows the
 * host screen in its Classic layout under a top bar whose back button pops the navigation stack.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.models.ShareDto

/**
 * Shared by the list background, the status bar scrim and the preview scaffold and top bar, so all
 * of them blend into one surface.
 */
private val NewHomeBackground = Color(0xFFF2F5FA)

/** Adds a keyed lazy item that renders [content]. */
private fun LazyListScope.newHomeSection(
    key: String,
    content: @Composable () -> Unit,
) {
    // Keys must be unique within one LazyColumn, because Compose throws on duplicate keys. Every
    // call below passes a distinct literal. Stable keys let the other items keep their identity
    // when the optional insights items appear or disappear.
    item(key = key) {
        content()
    }
}

/**
 * Optional callbacks default to empty lambdas, so a tap on those controls does nothing unless the
 * caller wires it up. Card states default to freshly built state objects.
 */
@Composable
fun NewHomePageContent(
    onEnterManual: () -> Unit,
    onChartAddTap: () -> Unit,
    onOpenBloodDonors: () -> Unit,
    onEnterDiet: () -> Unit,
    onOpenDietDetails: () -> Unit = {},
    onEnterExercise: () -> Unit,
    onOpenActivityDetails: () -> Unit = {},
    onOpenInsulin: () -> Unit,
    onOpenInsulinDetails: () -> Unit = {},
    onOpenMedications: () -> Unit,
    onAddMedicationFromHome: () -> Unit,
    onOpenSteps: () -> Unit,
    onOpenWellness: () -> Unit,
    onOpenPackages: () -> Unit,
    onSensorCardTap: () -> Unit,
    incomingShares: List<ShareDto> = emptyList(),
    unreadNotificationCount: Int = 0,
    onNotificationClick: () -> Unit = {},
    onOpenSharedProfile: (ShareDto) -> Unit = {},
    onChartRangeSelected: (GlucoseChartRange) -> Unit,
    showSensorEmptyState: Boolean = false,
    showExpiredBanner: Boolean = false,
    onRemovedExpiredSensor: () -> Unit = {},
    onConnectSensor: () -> Unit = {},
    sensorCardState: HomeSensorCardState = HomeSensorCardState(),
    bloodSugarCardState: HomeBloodSugarCardState = HomeBloodSugarCardState(),
    mealImpactDashboardState: MealImpactDashboardState = MealImpactDashboardState(),
    activityDashboardState: ActivityDashboardState = ActivityDashboardState(),
    isLoadingDiet: Boolean = false,
    isLoadingExercise: Boolean = false,
    insightsCardState: HomeInsightsCardState = HomeInsightsCardState(),
    insulinDashboardState: InsulinDashboardState = InsulinDashboardState(),
    isLoadingInsulinLogs: Boolean = false,
    medicationsDashboardState: MedicationsDashboardState = MedicationsDashboardState(),
    isLoadingMedications: Boolean = false,
    stepsDashboardState: StepsDashboardState = StepsDashboardState(),
    isLoadingSteps: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Read once at the top of the composable rather than inside the lazy item, so the header
    // lambda captures values already resolved in this composition.
    val currentUserName = rememberCurrentUserName()
    val profilePhotoUrl = rememberCurrentUserPhotoUrl()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(NewHomeBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 6 dp gap sits between every pair of items, the bottom spacer included. Horizontal
        // padding is applied per card, not to the list, so an item can opt out of the 16 dp inset.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The unread dot depends only on the count being above zero, so a count of 0 or a
            // negative count hides it. remember keyed on onOpenSharedProfile builds a new
            // SharedProfileChipClick wrapper only when the callback instance changes.
            newHomeSection("header") {
                HealthDashboardHeaderCard(
                    hasUnreadNotifications = unreadNotificationCount > 0,
                    onNotificationClick = onNotificationClick,
                    userName = currentUserName,
                    profilePhotoUrl = profilePhotoUrl,
                    sharedProfiles = incomingShares,
                    onProfileSelect = remember(onOpenSharedProfile) { SharedProfileChipClick(onOpenSharedProfile) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // No modifier is passed, so this banner gets no 16 dp horizontal inset, unlike the
            // other cards.
            newHomeSection("packages_ribbon") {
                NoPackageRibbonBanner(onOpenPackages = onOpenPackages)
            }
            newHomeSection("sensor") {
                Box(Modifier.padding(horizontal = 16.dp)) {
                    // Branch order sets precedence. If showExpiredBanner and showSensorEmptyState
                    // are both true, only the expired banner shows. If both are false, the normal
                    // sensor card shows.
                    when {
                        showExpiredBanner -> SensorExpiredBannerCard(
                            onRemovedExpiredSensor = onRemovedExpiredSensor,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // In the empty state, tapping the card and tapping the connect control
                        // both call onConnectSensor. The normal card below sends card taps to
                        // onSensorCardTap and gets no fillMaxWidth modifier.
                        showSensorEmptyState -> NewHomeIosSensorCard(
                            sensorCardState = sensorCardState,
                            showConnectHub = true,
                            onConnectSensor = onConnectSensor,
                            onCardTap = onConnectSensor,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        else -> NewHomeIosSensorCard(
                            sensorCardState = sensorCardState,
                            showConnectHub = false,
                            onConnectSensor = onConnectSensor,
                            onCardTap = onSensorCardTap,
                        )
                    }
                }
            }
            newHomeSection("finger_stick") {
                FingerStickRibbonBanner(
                    onEnterManual = onEnterManual,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            newHomeSection("blood_sugar") {
                BloodSugarReadingCard(
                    state = bloodSugarCardState,
                    onChartAddTap = onChartAddTap,
                    onChartRangeSelected = onChartRangeSelected,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
            // When hasAnyData is false, both the insights item and the trends item are left out of
            // the list, and the next item after blood sugar is medications.
            if (insightsCardState.hasAnyData) {
                newHomeSection("insights") {
                    InsightsCard(
                        state = insightsCardState,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
                newHomeSection("insights_trends") {
                    InsightsTrendsCard(
                        state = insightsCardState,
                        onEnterDiet = onEnterDiet,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
            }
            newHomeSection("medications") {
                NewHomeMedicationsDashboardCard(
                    dashboardState = medicationsDashboardState,
                    isLoading = isLoadingMedications,
                    onAdd = onAddMedicationFromHome,
                    onViewAll = onOpenMedications,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }
            // Logging a dose calls onOpenInsulin, while opening the detail calls
            // onOpenInsulinDetails, which does nothing unless the caller supplies it.
            newHomeSection("insulin") {
                NewHomeInsulinDashboardCard(
                    dashboardState = insulinDashboardState,
                    isLoading = isLoadingInsulinLogs,
                    onLogInsulin = onOpenInsulin,
                    onOpenDetail = onOpenInsulinDetails,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }
            newHomeSection("meal_impact") {
                NewHomeMealImpactCard(
                    dashboardState = mealImpactDashboardState,
                    isLoading = isLoadingDiet,
                    onLogMeal = onEnterDiet,
                    onOpenDetail = onOpenDietDetails,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }
            newHomeSection("activity") {
                NewHomeActivityCard(
                    state = activityDashboardState,
                    isLoadingExercise = isLoadingExercise,
                    onEnterExercise = onEnterExercise,
                    onOpenActivityDetails = onOpenActivityDetails,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }
            // isSyncing is always false from this call site. The card's sync action calls
            // onOpenSteps.
            newHomeSection("steps") {
                NewHomeStepsDashboardCard(
                    dashboardState = stepsDashboardState,
                    isLoading = isLoadingSteps,
                    isSyncing = false,
                    onSync = onOpenSteps,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
            }
            newHomeSection("quick_links") {
                NewHomeQuickLinksRow(
                    onOpenWellness = onOpenWellness,
                    onOpenBloodDonors = onOpenBloodDonors,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Added with item directly rather than through newHomeSection, with the same effect.
            // It leaves 96 dp of scrollable space after the quick links, plus the 6 dp gap, so the
            // last card can scroll clear of the bottom edge.
            item(key = "bottom_spacer") {
                Spacer(Modifier.height(96.dp))
            }
        }

        // Declared after the LazyColumn inside the Box, so it draws on top of the list at the top
        // center. Cards scrolled under the status bar are covered with the background color.
        StatusBarScrim(
            color = NewHomeBackground,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

/** Shows the classic home page layout inside a scaffold with a back button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClassicHomePreviewScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    // The scaffold's content padding is handed to the host, so the classic layout starts below the
    // top bar instead of underneath it.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Classic Home Page") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // This description is a literal string, while the slot in
                        // NewHomePageScreenSlots reads R.string.cd_back.
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = NewHomeBackground),
            )
        },
        containerColor = NewHomeBackground,
    ) { padding ->
        HomePageScreenHost(
            navController = navController,
            modifier = Modifier.padding(padding),
            homePageLayout = HomePageLayout.Classic,
        )
    }
}

/**
 * Holds composable lambdas as internal values so the same slot content can be reused.
 * stringResource runs only when the lambda is invoked inside a composition, so the description
 * follows the current configuration's locale at that time.
 */
internal object NewHomePageScreenSlots {
    /** The classic preview's back arrow. */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
    }
}
