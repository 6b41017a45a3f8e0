package com.zenladex.ddot

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
object PersonalDetailsScreenSlots {

    // Placeholder text for the name field.
    @JvmField
    internal val namePlaceholder: @Composable () -> Unit =
        @Composable {
            // Sharing this one instance means the placeholder is not rebuilt as a new lambda each
            // time it is used.
            Text(
                text = stringResource(id = R.string.auth_name_placeholder),
                color = PlaceholderColor,
                fontSize = 18.sp,
            )
        }

    // Preview content with no-op callbacks.
    @JvmField
    internal val preview: @Composable () -> Unit =
        @Composable {
            // All three form values are ignored, so the preview keeps no state.
            PersonalDetailsContent(
                onBack = {},
                onShowTermsInfo = {},
                onContinueToTermsReview = { _, _, _ -> },
                onWatchVideo = {},
            )
        }
}
