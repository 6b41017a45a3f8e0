/*
 * Lists the four confirmation kinds a ShareConfirmAction can carry.
 */
package com.zenladex.ddot

enum class ShareConfirmKind { REJECT, REMOVE, REVOKE, CANCEL }
