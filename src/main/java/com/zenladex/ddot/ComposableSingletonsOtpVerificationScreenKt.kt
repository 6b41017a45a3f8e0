package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsOtpVerificationScreenKt {

    /**
     * Empty row content, held in one field so every use shares a single instance.
     */
    @JvmField
    internal val lambda_1: @Composable RowScope.() -> Unit = { }

    // Decoration that only draws the inner text field.
    @JvmField
    internal val lambda_2: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        innerTextField()
    }

    // Preview content with sample phone data.
    @JvmField
    internal val lambda_3: @Composable () -> Unit =
        @Composable {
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
