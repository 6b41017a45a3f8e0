/*
 * Callable that closes the BMI create sheet by hiding it and clearing any record used to prefill
 * it.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.BmiRecord

internal class BmiLogsScreenDismissSheet(
    private val showCreateSheetState: MutableState<Boolean>,
    private val prefillRecordState: MutableState<BmiRecord?>
) : Function0<Unit> {
  override fun invoke() {
    showCreateSheetState.value = false
    prefillRecordState.value = null
  }
}
