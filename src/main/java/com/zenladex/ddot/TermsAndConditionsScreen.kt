/*
 * Shows a legal document as a full-screen page with a top bar, a link to the full version,
 * scrollable body text and a bottom action area. LegalDocumentScreen gathers everything that needs
 * a Context: the acceptance store, the document's markdown and the navigation callbacks. It hands
 * plain text and callbacks to LegalDocumentContent, whose only state is the read-confirmation
 * checkbox. In acceptance mode the user must tick the box before "I Agree" is enabled. Otherwise a
 * "Done" button simply goes back.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Wires a LegalDocumentKind to the stateless content. Back and Done both pop the navigation back
 * stack. The agree path first records acceptance for this kind in LegalAcceptanceStore and only
 * then calls onAgreed, so the caller sees a stored acceptance. When onAgreed is null, agreeing
 * still records acceptance.
 */
@Composable
fun LegalDocumentScreen(
    kind: LegalDocumentKind,
    navController: NavHostController,
    requiresAcceptance: Boolean = false,
    onAgreed: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so one store instance survives recompositions instead of being rebuilt on
    // every frame.
    val store = remember(context) { LegalAcceptanceStore(context) }
    // Markdown loads once per kind and context pair. Switching kind reloads it, while
    // recompositions reuse the cached string.
    val markdown = remember(kind, context) { kind.loadMarkdown(context) }

    LegalDocumentContent(
        kind = kind,
        documentText = legalMarkdownPlainText(markdown),
        requiresAcceptance = requiresAcceptance,
        onBack = { navController.popBackStack() },
        onOpenFullVersion = { kind.openFullVersion(context) },
        onAgree = {
            store.markAccepted(kind)
            onAgreed?.invoke()
        },
        modifier = modifier
    )
}

/**
 * Acceptance mode is inferred from the callback. Calling this with no onAgreed shows a "Done"
 * button. Passing a callback shows the checkbox and "I Agree", and that callback runs after the
 * user agrees.
 */
@Composable
fun TermsAndConditionsScreen(
    navController: NavHostController,
    onAgreed: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    LegalDocumentScreen(
        kind = LegalDocumentKind.UserAgreement,
        navController = navController,
        requiresAcceptance = onAgreed != null,
        onAgreed = onAgreed,
        modifier = modifier
    )
}

@Composable
fun LegalDocumentContent(
    kind: LegalDocumentKind,
    documentText: String,
    requiresAcceptance: Boolean,
    onBack: () -> Unit,
    onOpenFullVersion: () -> Unit,
    onAgree: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on kind, so showing a different document resets the confirmation to unchecked.
    // Recomposition with the same kind keeps the user's tick.
    var hasConfirmedRead by remember(kind) { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LegalPageBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.92f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 36dp tap target for back. The matching 36dp Spacer on the right keeps the
            // weighted title between two equal slots.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = LegalTitleColor
                )
            }
            Text(
                text = kind.navigationTitle,
                modifier = Modifier.weight(1f),
                color = LegalTitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.size(36.dp))
        }
        HorizontalDivider(color = Color.Black.copy(alpha = 0.06f))

        // weight(1f) gives this column all height left over after the top bar and bottom area,
        // which keeps the action buttons pinned while only the text scrolls. Padding comes after
        // verticalScroll, so it belongs to the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = kind.navigationTitle,
                color = LegalTitleColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // The whole row, icon and label together, is the tap target for opening the full
            // version.
            Row(
                modifier = Modifier.clickable(onClick = onOpenFullVersion),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.OpenInBrowser,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = LegalPrimary
                )
                Text(
                    text = "Full version on legal-docs.example",
                    color = LegalPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Text(
                text = documentText,
                modifier = Modifier.fillMaxWidth(),
                color = LegalBodyColor,
                fontSize = 14.5.sp,
                lineHeight = 20.sp
            )
        }

        // The bottom area stays outside the scrolling column, so its buttons are always visible
        // whatever the document's length.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            HorizontalDivider(color = Color.Black.copy(alpha = 0.08f))
            // Chooses between the confirm-then-agree flow and a plain close button, based on the
            // flag passed in.
            if (requiresAcceptance) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { hasConfirmedRead = !hasConfirmedRead }
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Checkbox(
                        checked = hasConfirmedRead,
                        onCheckedChange = { hasConfirmedRead = it },
                        modifier = Modifier.size(24.dp),
                        colors = CheckboxDefaults.colors(checkedColor = LegalPrimary)
                    )
                    Text(
                        text = kind.agreePrompt,
                        color = LegalTitleColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Disabled until the box is ticked. Unticking disables it again.
                LegalActionButton(
                    text = "I Agree",
                    enabled = hasConfirmedRead,
                    onClick = onAgree
                )
            } else {
                // Read-only mode: Done reuses onBack, so it behaves like the back arrow and
                // records no acceptance.
                LegalActionButton(
                    text = "Done",
                    enabled = true,
                    onClick = onBack
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Full-width pill button shared by both modes. A 28dp corner radius on a 56dp height rounds the
 * ends fully. Disabled state swaps in LegalDisabled as the background.
 */
@Composable
private fun LegalActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LegalPrimary,
            disabledContainerColor = LegalDisabled
        )
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Previews the acceptance mode with placeholder text and no-op callbacks, so no Context, store or
 * navigation is needed.
 */
@Preview(showBackground = true)
@Composable
private fun LegalDocumentContentPreview() {
    MaterialTheme {
        LegalDocumentContent(
            kind = LegalDocumentKind.UserAgreement,
            documentText = "Sample document text.",
            requiresAcceptance = true,
            onBack = {},
            onOpenFullVersion = {},
            onAgree = {}
        )
    }
}

/**
 * Opaque ARGB colours for the page, links and buttons, titles, body text and the disabled button.
 */
private val LegalPageBackground = Color(0xFFF5F5F7)
private val LegalPrimary = Color(0xFF0A6BA3)
private val LegalTitleColor = Color(0xFF141419)
private val LegalBodyColor = Color(0xFF29292E)
private val LegalDisabled = Color(0xFFB8B8BD)
