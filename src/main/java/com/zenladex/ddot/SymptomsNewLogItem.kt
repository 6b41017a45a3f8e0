/*
 * Shows the new-log button as a list row, and pressing it sets the shared flag that asks for the
 * create sheet.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SymptomsNewLogItem(showCreateSheet: MutableState<Boolean>) {
  SymptomsLogNewButton { showCreateSheet.value = true }
}
