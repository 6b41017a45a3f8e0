/*
 * Reports a copy of the captured permissions with only protectedValues set to the toggle value.
 */
package com.zenladex.ddot

private class ProtectedValuesPermissionToggle(
    private val onPermissionsChange: (SharePermissionsUi) -> Unit,
    private val permissions: SharePermissionsUi
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onPermissionsChange(permissions.copy(protectedValues = enabled))
    }
}
