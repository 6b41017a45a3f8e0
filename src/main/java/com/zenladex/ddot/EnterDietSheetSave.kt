/*
 * Builds a remembered save handler. When called, it launches a coroutine on the given scope that
 * turns the edited rows into request items. It then creates a new diet log, or updates the
 * existing one. The isSaving and errorMessage states frame this work so the sheet can block input
 * and show failures. On success, onSaved runs before onDismiss.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.DietLogItemRequest
import com.zenladex.ddot.api.models.DietLogRecord
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 食事記録の保存ラムダ。新規なら作成、既存レコードがあれば更新する
@Composable
@Suppress("LongParameterList")
internal fun saveDietAction(
    scope: CoroutineScope,
    items: SnapshotStateList<DietItemUi>,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    context: Context,
    existingRecord: DietLogRecord?,
    healthRepository: HealthRepository,
    selectedMeal: MutableState<String>,
    notes: MutableState<String>,
    selectedTime: MutableState<Calendar>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) = remember(items, scope, isSaving, healthRepository, existingRecord, context) {
    fun() {
        scope.launch {
            isSaving.value = true
            // The previous error is cleared first, so a retried save shows only the newest
            // failure.
            errorMessage.value = null
            // 名前が空のアイテムは除外し、数量は未入力なら1、カロリーは未入力なら0とする
            val requestItems = items.mapNotNull { item ->
                val name = item.name.trim()
                if (name.isBlank()) {
                    null
                } else {
                    // For example, name " Rice " with qty "" and calories "abc" becomes ("Rice",
                    // 1.0, "g", 0.0), and the unit is always "g".
                    DietLogItemRequest(
                        name,
                        item.qty.toDoubleOrNull() ?: 1.0,
                        "g",
                        item.calories.toDoubleOrNull() ?: 0.0,
                    )
                }
            }
            runCatching {
                // Throwing inside runCatching sends the no-items case down the same onFailure
                // path. The message lands in errorMessage and the repository is never called.
                if (requestItems.isEmpty()) throw IllegalStateException(context.dietErrorNeedItem())
                // Meal, notes and time are read from their states at save time, so the latest
                // values are sent even though these states are not remember keys.
                val recordTime = selectedTime.value.time
                // A null existingRecord means a new entry; otherwise its id picks the log to
                // update.
                if (existingRecord == null) {
                    healthRepository.createDiet(
                        mealType = selectedMeal.value,
                        items = requestItems,
                        notes = notes.value,
                        recordedAt = recordTime,
                    )
                } else {
                    healthRepository.updateDiet(
                        logId = existingRecord.id,
                        mealType = selectedMeal.value,
                        items = requestItems,
                        notes = notes.value,
                        recordedAt = recordTime,
                    )
                }
            }.onSuccess {
                onSaved()
                onDismiss()
            }.onFailure { error -> errorMessage.value = error.toDisplayMessage() }
            // This is reset after both success and failure, once the callbacks have run, so
            // pickTimeAction opens the picker again.
            isSaving.value = false
        }
    }
}
