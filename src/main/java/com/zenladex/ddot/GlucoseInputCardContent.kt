/*
 * Renders a typed-number row above a ruler, both bound to one glucose value and one shared text
 * state. Typed edits go through GlucoseTextTypedHandler into inputValueState and, when in range,
 * out through onValueChange. Leaving the field runs GlucoseInputFocusHandler to commit and
 * normalize the text, and ruler moves go through GlucoseRulerChangeHandler, which reports the
 * value and rewrites the text. The focus handler writes inputFocusedState and the ruler handler
 * reads it. The caller owns value and both MutableState objects, so they outlive recompositions of
 * this content.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds one card body's inputs. compact picks the smaller paddings, field width and unit font size
 * used below, while rulerHeight and valueFontSize come straight from the caller.
 */
internal class GlucoseInputCardContent(
    private val compact: Boolean,
    private val value: Int,
    private val onValueChange: (Int) -> Unit,
    private val rulerHeight: Dp,
    private val valueFontSize: TextUnit,
    private val inputValueState: MutableState<TextFieldValue>,
    private val inputFocusedState: MutableState<Boolean>
) {
    @Composable
    fun invoke(cardScope: ColumnScope) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = if (compact) 20.dp else 24.dp,
                        bottom = if (compact) 16.dp else 18.dp
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field shows inputValueState rather than value, so partial or out-of-range
                // text such as "5" can stay on screen while value keeps the last accepted number.
                BasicTextField(
                    value = inputValueState.value,
                    onValueChange = remember(onValueChange) {
                        // Keyed only on onValueChange, because the handler reads inputValueState
                        // at call time and needs no rebuild when the text changes.
                        GlucoseTextTypedHandler(
                            onValueChange = onValueChange,
                            inputValueState = inputValueState
                        )
                    },
                    modifier = Modifier
                        .width(if (compact) 104.dp else 120.dp)
                        .onFocusChanged(
                            remember(value, onValueChange) {
                                // Keyed on value as well, because the handler captures value as
                                // both its fallback and its comparison baseline. Without that key,
                                // a blur after a ruler move would compare against a stale number.
                                GlucoseInputFocusHandler(
                                    value = value,
                                    onValueChange = onValueChange,
                                    inputFocusedState = inputFocusedState,
                                    inputValueState = inputValueState
                                )
                            }
                        ),
                    textStyle = TextStyle(
                        color = Color(0xFF171B24),
                        fontSize = valueFontSize,
                        fontWeight = FontWeight.Bold
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    decorationBox = { innerTextField -> innerTextField() }
                )
                // Fixed unit label to the right of the number, with its own spacing and
                // compact-dependent size.
                Text(
                    text = stringResource(R.string.fingerstick_unit_mgdl),
                    modifier = Modifier.padding(start = 12.dp),
                    color = Color(0xFF171B24),
                    fontSize = if (compact) 15.sp else 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The ruler gets value directly, so it reflects only committed or in-range numbers,
            // never raw text.
            GlucoseRuler(
                value = value,
                onValueChange = remember(onValueChange) {
                    // Keyed only on onValueChange, since focus and text are read from the shared
                    // states on each call.
                    GlucoseRulerChangeHandler(
                        onValueChange = onValueChange,
                        inputFocusedState = inputFocusedState,
                        inputValueState = inputValueState
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = EntryBlue,
                        shape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)
                    )
                    .height(rulerHeight)
            )
        }
    }
}
