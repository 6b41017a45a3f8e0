package com.zenladex.ddot

/** Typed navigation target parsed from a deep link or intent extras. */
sealed class DeepLinkTarget {
    /**
     * The share id may be null; navigate ignores such targets.
     */
    data class SharedProfile(
        val shareId: String?,
        val displayName: String?
    ) : DeepLinkTarget()

    data object IncomingShares : DeepLinkTarget()

    data object OutgoingShares : DeepLinkTarget()

    data object Notifications : DeepLinkTarget()
}
