/*
 * Lays out the home sensor area as a full-width column with 10 dp gaps: an optional expired-sensor
 * banner, then exactly one sensor card. The two flags decide that card's mode: normally a tap goes
 * to the card-tap handler, otherwise the connect hub is shown.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewHomeSensorColumnContent(
    private val showExpiredBanner: Boolean,
    private val onRemovedExpiredSensor: () -> Unit,
    private val showSensorEmptyState: Boolean,
    private val sensorCardState: HomeSensorCardState,
    private val onConnectSensor: () -> Unit,
    private val onSensorCardTap: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the banner gets 16 dp horizontal padding; the card below spans the full column
            // width.
            if (showExpiredBanner) {
                SensorExpiredBannerCard(
                    onRemovedExpiredSensor = onRemovedExpiredSensor,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
            // The normal card needs both flags false; with showExpiredBanner true, the else branch
            // runs, so the banner and the connect-mode card appear together.
            if (!showExpiredBanner && !showSensorEmptyState) {
                NewHomeIosSensorCard(
                    sensorCardState = sensorCardState,
                    showConnectHub = false,
                    onConnectSensor = onConnectSensor,
                    onCardTap = onSensorCardTap,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Expired or empty state: tapping the card also starts sensor connection.
                NewHomeIosSensorCard(
                    sensorCardState = sensorCardState,
                    showConnectHub = true,
                    onConnectSensor = onConnectSensor,
                    onCardTap = onConnectSensor,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
