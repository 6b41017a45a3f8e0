/*
 * Collects API error-code strings as compile-time constants, each equal to its own name, so
 * callers compare against one shared spelling.
 */
package com.zenladex.ddot.api.models

object BloodDonorApiErrorCode {
    const val DONOR_PROFILE_NOT_FOUND = "DONOR_PROFILE_NOT_FOUND"
    const val DONOR_NOT_AVAILABLE = "DONOR_NOT_AVAILABLE"
    const val DONOR_ALREADY_REPORTED = "DONOR_ALREADY_REPORTED"
    const val CONTACT_RATE_LIMITED = "CONTACT_RATE_LIMITED"
    const val RATE_LIMIT_EXCEEDED = "RATE_LIMIT_EXCEEDED"
    const val MODULE_DISABLED = "MODULE_DISABLED"
}
