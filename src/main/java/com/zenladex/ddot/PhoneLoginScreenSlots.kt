package com.zenladex.ddot

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object PhoneLoginScreenSlots {

    // Preview content with no-op callbacks.
    @JvmField
    internal val preview: @Composable () -> Unit =
        @Composable {
            // onGetOtp ignores both of its arguments, so no code is ever sent from the preview.
            PhoneLoginContent(
                onBack = {},
                onGetOtp = { _, _ -> },
                onShowTerms = {},
                onShowPrivacy = {},
            )
        }
}
