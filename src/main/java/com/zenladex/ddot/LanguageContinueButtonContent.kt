/*
 * Holds one composable lambda with a RowScope receiver, so it fits a row-based slot such as the
 * content of a Material3 Button.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * As a singleton, every caller shares one lambda instance; stringResource resolves the label
 * during each composition, following the current configuration.
 */
internal object LanguageContinueButtonContent {
  // Button content: localized "continue" label in bold white text
  val content: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.action_continue)
    Text(
      text = text,
      color = Color.White,
      fontSize = 18.sp,
      fontWeight = FontWeight.Companion.Bold
    )
  }
}
