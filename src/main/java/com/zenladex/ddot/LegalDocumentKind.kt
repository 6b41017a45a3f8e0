/*
 * Defines the two legal documents, each bundling its asset path, screen strings, online URL and
 * the preference key that LegalAcceptanceStore reads and writes.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import android.net.Uri

enum class LegalDocumentKind(
    val assetPath: String,
    val navigationTitle: String,
    val agreePrompt: String,
    val sourceUrl: String,
    internal val acceptanceStorageKey: String,
) {
    UserAgreement(
        assetPath = "legal/UserAgreement.md",
        navigationTitle = "User Agreement",
        agreePrompt = "I have read and agree to the User Agreement",
        sourceUrl = "https://legal.example/user-agreement",
        acceptanceStorageKey = "hasAcceptedUserAgreement",
    ),
    PrivacyPolicy(
        assetPath = "legal/PrivacyPolicy.md",
        navigationTitle = "Privacy Policy",
        agreePrompt = "I have read and agree to the Privacy Policy",
        sourceUrl = "https://legal.example/privacy-policy",
        acceptanceStorageKey = "hasAcceptedPrivacyPolicy",
    );

    fun loadMarkdown(context: Context): String {
        // Reads the whole asset as text; use closes the reader even if reading throws, and a
        // missing asset throws IOException.
        return context.assets.open(assetPath).bufferedReader().use { it.readText() }
    }

    fun openFullVersion(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)))
    }
}
