/*
 * Pairs a confirmation kind with the ShareDto it applies to.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ShareDto

data class ShareConfirmAction(val kind: ShareConfirmKind, val share: ShareDto)
