package com.zenladex.ddot

import androidx.navigation.NavHostController

private class NavigateUpAction(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    // The Boolean result of navigateUp is ignored, so callers cannot tell whether navigation
    // happened.
    navController.navigateUp()
  }
}
