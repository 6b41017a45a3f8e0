/*
 * Shows the load-error row. It passes the current message from shared state, together with the BMI
 * load-error string resource, to localizeWellnessLoadError and draws the resulting text in red
 * with padding.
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

internal class BmiLogsErrorItem(
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The row reads errorMessage.value during composition, so it recomposes whenever the
        // message changes.
        Text(
            text = localizeWellnessLoadError(
                errorMessage.value,
                R.string.wellness_bmi_error_load,
            ),
            color = Color(0xFFD13B2C),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}
