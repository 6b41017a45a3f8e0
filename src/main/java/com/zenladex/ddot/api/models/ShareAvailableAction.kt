/*
 * Lists the actions a share can offer, from accepting to changing permissions.
 */
package com.zenladex.ddot.api.models

enum class ShareAvailableAction {
    ACCEPT,
    REJECT,
    REMOVE,
    REVOKE,
    CANCEL,
    UPDATE_PERMISSIONS
}
