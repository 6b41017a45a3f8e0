/*
 * Lists incoming shares as tappable rows separated by thin dividers. Tapping a row navigates to
 * that share's profile route, built from its id and display name.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.models.ShareDto

class IncomingSharesCardContent(
    private val shares: MutableState<List<ShareDto>>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                // Reading shares.value here ties the list to the state, so replacing the list
                // recomposes it; an empty list draws nothing.
                shares.value.forEachIndexed { index, share ->
                    ShareRow(
                        title = share.displayName,
                        subtitle = "${share.relationship} • ${share.createdAt}",
                        onClick = {
                            navController.navigate(
                                SharedProfileRoutes.route(
                                    share.id,
                                    share.displayName,
                                ),
                            )
                        },
                    )
                    // Dividers go only between rows: with three shares, dividers follow indices 0
                    // and 1 but not index 2.
                    if (index != shares.value.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
                    }
                }
    }
}
