/*
 * Five share states; Gson reads and writes each by its constant name.
 */
package com.zenladex.ddot.api.models

enum class ShareStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    REVOKED,
    REMOVED
}
