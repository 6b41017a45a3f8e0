package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal object ComposableSingletonsTermsAndConditionsScreenKt {

    /**
     * User agreement held in its loading state; the retry, accept and back callbacks do nothing.
     */
    internal val lambda_1: @Composable () -> Unit = {
        LegalDocumentContent(
            kind = LegalDocumentKind.UserAgreement,
            body = "D DOT Terms of Use\n\nExample legal document.",
            isLoading = true,
            onRetry = {},
            onAccept = {},
            onBack = {}
        )
    }
}
