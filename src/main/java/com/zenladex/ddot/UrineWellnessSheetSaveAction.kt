/*
 * Bundles the urine wellness sheet's form state and callbacks into an action with no arguments,
 * which starts saveUrineWellness in a coroutine on the given scope.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Form fields are held as state objects, not copied values, so the save reads what was entered
 * when it runs and gets errorMessage and isSaving as writable state; existingRecord is fixed at
 * construction and may be null.
 */
internal class UrineWellnessSheetSaveAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val color: MutableState<String>,
    private val smell: MutableState<String>,
    private val times: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val existingRecord: WellnessRecord?,
    private val healthRepository: HealthRepository,
    private val urgency: MutableState<String>,
    private val recordedAt: MutableState<Calendar>,
    private val painLevel: MutableIntState,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not block the caller; the save runs on scope and
        // stops if that scope is cancelled.
        scope.launch {
            // Named arguments keep color, smell and urgency, which are all MutableState<String>,
            // from being passed in the wrong order.
            saveUrineWellness(
                context = context,
                color = color,
                smell = smell,
                times = times,
                errorMessage = errorMessage,
                isSaving = isSaving,
                existingRecord = existingRecord,
                repository = healthRepository,
                urgency = urgency,
                recordedAt = recordedAt,
                painLevel = painLevel,
                onSaved = onSaved,
                onDismiss = onDismiss,
            )
        }
    }
}
