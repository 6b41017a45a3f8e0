/*
 * Pairs a permission's display label with whether it is granted.
 */
package com.zenladex.ddot

data class PermissionState(
    val label: String,
    val granted: Boolean
)
