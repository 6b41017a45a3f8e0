/*
 * Holds fixed composable lambdas as values of three objects, so each is built once and the same
 * instance is handed out wherever it is referenced. Most have empty bodies. The others draw an
 * icon-and-label row, a home page with every callback doing nothing, and two items for a lazy log
 * list.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HomePageScreenSlots {
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {}

  internal val emptyContent: @Composable () -> Unit = {}

  internal val secondEmptyContent: @Composable () -> Unit = {}

  internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}

  /**
   * Lays out the icon, an 8 dp gap, then the bold label, side by side because the lambda runs in
   * RowScope.
   */
  internal val orderDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, null)
    Spacer(Modifier.width(8.dp))
    Text("Order New Device", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Every callback is an empty lambda, so taps do nothing here; the first four are matched by
   * position, not name.
   */
  internal val preview: @Composable () -> Unit = {
    HomePageContent(
        {},
        {},
        {},
        {},
        toDeviceConnection = {},
        toTabletConnection = {},
        toEditTabletNickname = {},
        toLogs = {},
        toOrderDevice = {},
        onChartRangeSelected = {},
    )
  }
}

internal object HomeScreenSlots {
  internal val emptyContent: @Composable () -> Unit = {}
}

internal object InsulinLogsScreenSlots {
  /**
   * LazyItemScope receivers mean this lambda and the next are emitted as single items of a lazy
   * list.
   */
  internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    InsulinEmptyState()
  }

  /**
   * A header indented 18 dp on both left and right.
   */
  internal val allLogsTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "All logs",
        Modifier.padding(horizontal = 18.dp),
        color = InsulinPageInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}
