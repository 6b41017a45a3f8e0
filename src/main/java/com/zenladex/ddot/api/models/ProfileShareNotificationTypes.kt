/*
 * Profile-sharing notification type strings, gathered in ALL for exact-match checks by isKnown.
 */
package com.zenladex.ddot.api.models

object ProfileShareNotificationTypes {
    const val REQUESTED = "PROFILE_SHARE_REQUESTED"
    const val ACCEPTED = "PROFILE_SHARE_ACCEPTED"
    const val REJECTED = "PROFILE_SHARE_REJECTED"
    const val REMOVED = "PROFILE_SHARE_REMOVED"
    const val REVOKED = "PROFILE_SHARE_REVOKED"
    const val CANCELLED = "PROFILE_SHARE_CANCELLED"
    const val PERMISSIONS_UPDATED = "PROFILE_SHARE_PERMISSIONS_UPDATED"

    val ALL = setOf(
        REQUESTED,
        ACCEPTED,
        REJECTED,
        REMOVED,
        REVOKED,
        CANCELLED,
        PERMISSIONS_UPDATED
    )

    /**
     * The set lookup is case-sensitive, and a new constant must also be added to ALL or isKnown
     * reports false.
     */
    fun isKnown(type: String): Boolean = ALL.contains(type)
}
