/*
 * Renders the diet summary card when invoked as a composable, filling the width with 20dp
 * horizontal padding.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeDietCardItem(
    private val dietCardState: HomeDietCardState,
    private val onEnterDiet: () -> Unit,
    private val onOpenDietDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = run {
        // The state's items become the card's meals. onEnterDiet is wired to adding a meal, and
        // onOpenDietDetails to tapping a tile.
        DietSummaryCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            totalCaloriesText = dietCardState.totalCaloriesText,
            meals = dietCardState.items,
            onAddMeal = onEnterDiet,
            onOpenTile = onOpenDietDetails,
        )
    }
}
