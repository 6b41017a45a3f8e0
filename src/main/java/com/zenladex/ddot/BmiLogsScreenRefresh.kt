/*
 * Increments the refresh key by one on each call, so every refresh produces a new key value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class BmiLogsScreenRefresh(
    private val refreshKeyState: MutableIntState
) : Function0<Unit> {
  override fun invoke() {
    refreshKeyState.intValue = refreshKeyState.intValue + 1
  }
}
