/*
 * Shows one fixed text message as a row inside a lazy list, in the brand color at 13 sp with
 * medium weight.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MessageItem(
    private val message: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = message,
            color = DonorsBrand,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
