/*
 * Lazy-list item that shows the recovery load error as red text, padded inside the list.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RecoveryErrorTextItem(errorMessage: MutableState<String?>) {
    // Reading the state's current message makes this item recompose whenever the error changes;
    // the recovery load-error string resource is passed along with it.
    val recoveryMessage = localizeWellnessLoadError(
        errorMessage.value,
        R.string.wellness_recovery_error_load,
    )
    Text(
        recoveryMessage,
        Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = Color(0xFFD13B2C)
    )
}
