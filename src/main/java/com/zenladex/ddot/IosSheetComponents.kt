/*
 * Draws a bottom sheet header in an iOS-like style: a small rounded grab handle sits above a row
 * that holds an action button, then the title, then an empty spacer. The colors are file-private
 * constants used only by this header.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SheetHandle = Color(0xFFD4D8E0)

private val SheetTitle = Color(0xFF1F2937)

private val SheetActionBlue = Color(0xFF0A6BA3)

@Composable
fun IosSheetHeader(
    title: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The handle spans 16% of the header width, and the 999dp corner radius is larger than
        // half its height, so both ends are fully round.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .height(5.dp)
                .fillMaxWidth(0.16f)
                .background(SheetHandle, RoundedCornerShape(999.dp)),
        )
        // SpaceBetween puts the action at the start, the spacer at the end, and the title in the
        // gap between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onAction) {
                Text(
                    text = actionLabel,
                    color = SheetActionBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                text = title,
                color = SheetTitle,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // This empty box has no content, so its padding alone gives it 24dp of width. It is
            // the trailing item, which keeps the title from sitting flush right.
            Box(modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}
