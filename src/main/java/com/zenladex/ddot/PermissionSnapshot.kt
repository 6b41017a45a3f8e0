/*
 * Groups the label and grant state of six permission kinds into one immutable value.
 */
package com.zenladex.ddot

data class PermissionSnapshot(
    val bluetooth: PermissionState,
    val notifications: PermissionState,
    val contacts: PermissionState,
    val healthConnect: PermissionState,
    val network: PermissionState,
    val lockScreenWidget: PermissionState
)
