/*
 * Lays out the classic home screen as one LazyColumn of keyed items, 12dp apart, in a fixed order
 * from the header down to a trailing spacer. Data moves one way: the card states and callbacks
 * from the caller go straight to the cards. The header, blood pressure, steps and diet items are
 * small classes that are built with their values and invoked on the spot. The only state kept here
 * is the remembered header profile list.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.api.models.ShareDto

/**
 * The classic home page: the header, the sensor dial, blood sugar with its chart, blood pressure,
 * steps and diet cards, then the device actions. It holds no state; the host passes data and
 * actions in, and every action left out does nothing.
 */
@Composable
fun HomePageContent(
    onEnterManual: () -> Unit,
    onEnterBmi: () -> Unit,
    onEnterBp: () -> Unit,
    onEnterDiet: () -> Unit,
    toDeviceConnection: () -> Unit,
    toTabletConnection: () -> Unit,
    toEditTabletNickname: () -> Unit,
    toLogs: () -> Unit,
    toOrderDevice: () -> Unit,
    onChartRangeSelected: (GlucoseChartRange) -> Unit,
    modifier: Modifier = Modifier,
    onChartAddTap: () -> Unit = ClassicHomeChartAddTapNoOp,
    onOpenBpDetails: () -> Unit = ClassicHomeOpenBpDetailsNoOp,
    onOpenDietDetails: () -> Unit = ClassicHomeOpenDietDetailsNoOp,
    onOpenSteps: () -> Unit = ClassicHomeOpenStepsNoOp,
    onNotificationClick: () -> Unit = ClassicHomeNotificationClickNoOp,
    onSensorCardTap: () -> Unit = ClassicHomeSensorCardTapNoOp,
    onOpenSharedProfile: (ShareDto) -> Unit = ClassicHomeOpenSharedProfileNoOp,
    unreadNotificationCount: Int = 0,
    incomingShares: List<ShareDto> = emptyList(),
    sensorCardState: HomeSensorCardState = HomeSensorCardState(),
    bloodSugarCardState: HomeBloodSugarCardState = HomeBloodSugarCardState(),
    bloodPressureCardState: HomeBloodPressureCardState = HomeBloodPressureCardState(),
    stepsDashboardState: StepsDashboardState = StepsDashboardState(),
    isLoadingSteps: Boolean = false,
    dietCardState: HomeDietCardState = HomeDietCardState(),
) {
    val currentUserName = rememberCurrentUserName()
    // A missing photo URL becomes an empty string, so the header always receives a non-null value.
    val profilePhotoUrl = rememberCurrentUserPhotoUrl().orEmpty()
    // Keyed on incomingShares, so the mapping runs again only when a list unequal to the previous
    // one arrives. Only the id and display name are kept, and a tap finds the full share again by
    // id.
    val headerSharedProfiles = remember(incomingShares) {
        incomingShares.map { HeaderSharedProfile(id = it.id, displayName = it.displayName) }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys must stay unique within this column, because they let the list keep each item's
        // identity across recompositions.
        item(key = "header") {
            // The arguments are positional and must follow the constructor's order; the trailing
            // (this) passes the item scope to the header's invoke.
            HomePageHeaderItem(
                currentUserName, profilePhotoUrl, headerSharedProfiles, onNotificationClick,
                unreadNotificationCount, incomingShares, onOpenSharedProfile,
            )(this)
        }
        item(key = "sensor") {
            // The connect prompt appears only when there is no positive reading and
            // isLiveSensorStatus rejects the status label. For example, a glucose value of 0 under
            // a non-live label shows it, while 112 hides it whatever the label.
            LightDialSensorCard(
                sensorCardState = sensorCardState,
                showConnectHub = sensorCardState.glucoseValue <= 0 && !isLiveSensorStatus(sensorCardState.statusLabel),
                onConnectSensor = toDeviceConnection,
                onCardTap = onSensorCardTap,
            )
        }
        item(key = "blood_sugar") {
            // The padding comes after fillMaxWidth, so the card spans the width less 20dp on each
            // side. A newly picked range goes back to the caller, and the chart changes only when
            // the caller passes a new state.
            BloodSugarReadingCard(
                state = bloodSugarCardState,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                onChartAddTap = onChartAddTap,
                onChartRangeSelected = onChartRangeSelected,
            )
        }
        item(key = "manual_entry") {
            // The Row has no width modifier, so both buttons keep their natural width, starting
            // from the 20dp inset.
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onEnterManual) { Text(stringResource(R.string.fingerstick_title)) }
                OutlinedButton(onClick = onEnterBmi) { Text(stringResource(R.string.add_item_bmi_title)) }
            }
        }
        // Each item object is built and called in one expression, so a fresh instance is made
        // whenever the item recomposes; the trailing () is what draws it.
        item(key = "blood_pressure") { HomeBloodPressureCardItem(bloodPressureCardState, onEnterBp, onOpenBpDetails)() }
        item(key = "steps") { HomeStepsCardItem(stepsDashboardState, isLoadingSteps, onOpenSteps)() }
        item(key = "diet") { HomeDietCardItem(dietCardState, onEnterDiet, onOpenDietDetails)() }
        item(key = "devices") {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = toTabletConnection) { Text(stringResource(R.string.home_devices_connect_tablet)) }
                OutlinedButton(onClick = toEditTabletNickname) { Text(stringResource(R.string.home_devices_tablet_name)) }
                OutlinedButton(onClick = toLogs) { Text(stringResource(R.string.home_devices_logs)) }
            }
        }
        item(key = "order_device") {
            Button(
                onClick = toOrderDevice,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                content = HomePageScreenSlots.orderDeviceButtonContent,
            )
        }
        // Leaves 96dp of empty scroll room after the order button, on top of the column's 12dp
        // item spacing.
        item(key = "bottom_spacer") { Spacer(Modifier.height(96.dp)) }
    }
}
