/*
 * Rules for choosing and keeping the timestamp that anchors a sensor's one-hour warmup window. The
 * candidates are the server warmup start, the server session start and a locally recorded
 * activation anchor. Millisecond comparisons use WarmupWindowMs as the tolerance.
 */
package com.zenladex.ddot

import kotlin.math.abs

object D3WarmupPolicy {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val WarmupWindowMs = 60L * 60L * 1000L

    fun resolveWarmupAnchor(
        status: String?,
        warmupStartAt: String?,
        sessionStartAt: String?,
        localActivationAnchorAt: String?,
    ): String? {
        // Both branches return the first non-null of warmupStart, sessionStart and local anchor,
        // whatever the status. A blank string is non-null, so it can be returned.
        return if (isWarmupLifecycleStatus(status)) {
            warmupStartAt ?: sessionStartAt ?: localActivationAnchorAt
        } else {
            warmupStartAt ?: sessionStartAt ?: localActivationAnchorAt
        }
    }

    /**
     * Replaces an existing warmup anchor that is blank or still equals [localActivationAnchorAt]
     * with [newSessionStartAt]. Applied only for warmup lifecycle statuses.
     */
    fun upgradeAnchorOnSessionStartRecorded(
        status: String?,
        existingWarmupStartAt: String?,
        newSessionStartAt: String?,
        localActivationAnchorAt: String?,
    ): String? {
        if (!isWarmupLifecycleStatus(status)) {
            return existingWarmupStartAt
        }
        // A blank or missing new start keeps the existing value. Example: existing equals local
        // anchor "A", new is "S", so the result is "S".
        val trimmedNew = newSessionStartAt?.takeIf { it.isNotBlank() } ?: return existingWarmupStartAt
        val fallbackTrim = localActivationAnchorAt?.takeIf { it.isNotBlank() }
        val existingLooksLikeFallback = fallbackTrim != null && existingWarmupStartAt == fallbackTrim
        return when {
            existingWarmupStartAt.isNullOrBlank() -> trimmedNew
            existingLooksLikeFallback -> trimmedNew
            else -> existingWarmupStartAt
        }
    }

    /**
     * Allows remembering the local activation anchor when no session start is known, during warmup,
     * or when it lies within [WarmupWindowMs] of the session start.
     */
    fun shouldRememberLocalActivationAnchor(
        status: String?,
        existingSessionStartAtMillis: Long?,
        proposedActivationAnchorMillis: Long?,
    ): Boolean {
        // A null candidate is never remembered. Example: for a non-warmup status, session start S
        // and candidate S+30 min gives true; S+2 h gives false.
        val candidate = proposedActivationAnchorMillis ?: return false
        if (existingSessionStartAtMillis == null) {
            return true
        }
        if (isWarmupLifecycleStatus(status)) {
            return true
        }

        return abs(existingSessionStartAtMillis - candidate) <= WarmupWindowMs
    }

    fun shouldClearTransientWarmupAnchors(
        sessionStartAtMillis: Long?,
        warmupStartAtMillis: Long?,
    ): Boolean {
        // Either value missing gives false. Example: a 61-minute gap gives true; exactly 60
        // minutes gives false.
        val sessionStart = sessionStartAtMillis ?: return false
        val warmupStartedAt = warmupStartAtMillis ?: return false
        return abs(sessionStart - warmupStartedAt) > WarmupWindowMs
    }
}
