package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal object TermsAndConditionsScreenSlots {

    /**
     * User agreement awaiting acceptance; the open, agree and back callbacks do nothing.
     */
    internal val userAgreementPreview: @Composable () -> Unit = {
        LegalDocumentContent(
            kind = LegalDocumentKind.UserAgreement,
            documentText = "D DOT Terms of Use\n\nExample legal document.",
            requiresAcceptance = true,
            onOpenFullVersion = {},
            onAgree = {},
            onBack = {}
        )
    }
}
