/*
 * Keeps composable slot lambdas as static fields of a singleton, so callers reuse one instance of
 * each: an empty row, a plain text-field decoration, and a preview.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object OtpVerificationScreenSlots {

    /**
     * A row slot that must be supplied but should draw nothing.
     */
    @JvmField
    internal val emptyRowContent: @Composable RowScope.() -> Unit = { }

    // Decoration that only draws the inner text field.
    @JvmField
    internal val plainDecorationBox: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        innerTextField()
    }

    // Preview content with sample phone data.
    @JvmField
    internal val preview: @Composable () -> Unit =
        @Composable {
            // Fixed sample number and no-op callbacks, so the preview never verifies, resends or
            // navigates.
            OtpVerificationContent(
                phoneNumber = "9876543210",
                countryCode = "+91",
                onBack = { },
                onVerified = { },
                onResend = {},
                onChangeNumber = { },
            )
        }
}
