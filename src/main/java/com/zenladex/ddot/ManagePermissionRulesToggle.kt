/*
 * Reports a copy of the captured permissions with only managePermissionRules set to the toggle
 * value.
 */
package com.zenladex.ddot

private class ManagePermissionRulesToggle(
    private val onPermissionsChange: (SharePermissionsUi) -> Unit,
    private val permissions: SharePermissionsUi
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onPermissionsChange(permissions.copy(managePermissionRules = enabled))
    }
}
