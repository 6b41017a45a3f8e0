/*
 * Draws a white, rounded, full-width row with a blood-drop icon, a label and a plus icon. A tap
 * anywhere on the row calls onEnterManual. The row holds no state, and the caller decides what
 * manual entry opens.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bloodtype
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A ribbon that opens manual (finger-stick) blood glucose entry. */
@Composable
fun FingerStickRibbonBanner(
    onEnterManual: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clickable modifier comes before the padding, so the padded area is part of the tap
    // target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .clickable(onClick = onEnterManual)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so screen readers skip it and read the label
        // instead.
        Icon(Icons.Filled.Bloodtype, contentDescription = null, tint = Color(0xFFC62828), modifier = Modifier.size(20.dp))
        // Weight 1f lets the label take the remaining width, which pushes the plus icon to the
        // end.
        Text(
            text = stringResource(R.string.add_item_calibration_sub),
            modifier = Modifier.weight(1f),
            color = Color(0xFF1A1D24),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Only this icon carries a description. It has no click handler of its own, so taps on it
        // reach the row's onEnterManual.
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.home_bs_cd_add), tint = Color(0xFF0A6BA3))
    }
}
