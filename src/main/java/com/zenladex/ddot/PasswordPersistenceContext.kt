package com.zenladex.ddot

/** Inputs for resolving the key under which a device password is stored. */
data class PasswordPersistenceContext(
    val deviceKey: String?,
    val storeDeviceId: String?,
    val sessionDeviceAddress: String?,
    val storeBleIdentifier: String?,
    val currentSerialNumber: String?,
    val sessionDeviceName: String?,
)
