package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ErrorMessageItem(
    private val errorMessage: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null message renders as empty text, so the item keeps its padding and stays in the
        // list even when there is no error.
        Text(text = errorMessage.value ?: "", modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp), color = Color(0xFFD13B2C))
    }
}
