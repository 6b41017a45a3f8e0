/*
 * Shows an expired-sensor notice with a full-width button whose click goes straight to
 * onRemovedExpiredSensor. BoxWithConstraints measures the slot the caller gives, and the width
 * decides which of the two button labels in SensorExpiredBannerCardSlots is used.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tells the user the paired sensor has expired; its button leads on to removing it and activating
 * a new one. Narrow slots get the smaller button label.
 */
@Composable
fun SensorExpiredBannerCard(
    onRemovedExpiredSensor: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the measuring box, so its size limits decide the compact
    // choice as well as the card's size.
    BoxWithConstraints(modifier = modifier) {
        // maxWidth is the incoming maximum width constraint. For example, a 340dp slot gives
        // compact = true, and a slot of 360dp or more gives false.
        val compact = maxWidth < 360.dp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF1F0), RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.home_sensor_status_expired),
                color = Color(0xFFC62828),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // The button fills the card's width, and its label is the RowScope content lambda
            // chosen below.
            Button(
                onClick = onRemovedExpiredSensor,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A6BA3)),
                content = if (compact) {
                    // Both lambdas show the same string and differ only in font size.
                    SensorExpiredBannerCardSlots.compactActivateNewSensorLabel
                } else {
                    SensorExpiredBannerCardSlots.activateNewSensorLabel
                },
            )
        }
    }
}
