/*
 * Renders a full-width list item: a white button with 14 dp rounded corners and blue content that
 * calls the given refresh callback on each click.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ConnectD3RefreshButtonItem(
    private val onRefresh: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = BleBlue
            )
        ) {
            // The label is fixed text. This code schedules no delay, because the click calls
            // onRefresh directly.
            Text("Refresh in 2 Seconds")
        }
    }
}
