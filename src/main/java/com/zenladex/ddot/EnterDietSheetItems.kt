/*
 * Renders one DietItemEditor for each entry of the shared snapshot list, spaced 12dp apart, then
 * an add button. The remove callbacks and the add callback change that list directly, so the sheet
 * recomposes after each edit.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// 食事入力シートのアイテム一覧部分。各アイテムの編集欄と「追加」ボタンを描画する
@Composable
internal fun ColumnScope.EnterDietSheetItems(items: SnapshotStateList<DietItemUi>) {
    items.forEachIndexed { index, item ->
        if (index > 0) Spacer(modifier = Modifier.height(12.dp))
        // Only the first entry gets no remove action, so removals made from here always leave at
        // least one row.
        val itemCanRemove = index > 0
        // idをキーに削除する
        val onRemove: () -> Unit = remember(item) { { items.removeAll { it.id == item.id } } }
        DietItemEditor(item = item, canRemove = itemCanRemove, onRemove = onRemove)
    }
    Spacer(modifier = Modifier.height(12.dp))
    val addAnother = stringResource(R.string.diet_add_another)
    val onAddAnother: () -> Unit = remember { { items.add(DietItemUi()) } }
    TextButtonRow(addAnother, onAddAnother)
}
