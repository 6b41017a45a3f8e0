/*
 * Wraps the alert-settings save as a no-argument callback. Each call launches a coroutine in the
 * given scope, builds a new SaveAlertSettingsAction from the same input, settings, error,
 * saving-flag, repository and navigation state, and invokes it. The state holders are passed by
 * reference, so whatever that action writes is what the calling screen observes.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.models.AlertSettingsDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AlertSettingsSaveAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val highThresholdInput: MutableState<String>,
    private val lowThresholdInput: MutableState<String>,
    private val settings: MutableState<AlertSettingsDto>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val repository: AlertSettingsRepository,
    private val navController: NavHostController,
) : () -> Unit {
    /**
     * Returns at once; the save itself runs later in the launched coroutine.
     */
    override fun invoke() {
        scope.launch {
            SaveAlertSettingsAction(
                context = context,
                highThresholdInput = highThresholdInput,
                lowThresholdInput = lowThresholdInput,
                settings = settings,
                errorMessage = errorMessage,
                isSaving = isSaving,
                repository = repository,
                navController = navController,
            )()
        }
    }
}
