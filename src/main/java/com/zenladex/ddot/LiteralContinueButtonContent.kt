/*
 * Draws the same bold, white, 18 sp label as LanguageContinueButtonContent, but its text is fixed
 * in code, so it does not change with the app's locale.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object LiteralContinueButtonContent {
  // Button content with a fixed "Continue" label
  val content: @Composable RowScope.() -> Unit = {
    Text(text = "Continue", color = Color.White, fontSize = 18.sp,
        fontWeight = FontWeight.Companion.Bold)
  }
}
