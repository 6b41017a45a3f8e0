package com.zenladex.ddot

/** Inputs for resolving the serial used for password lookup. */
data class PasswordLookupContext(
    val sessionDeviceAddress: String?,
    val sessionDeviceName: String?,
    val currentSerialNumber: String?,
    val storeBleIdentifier: String?,
    val storeBestSerial: String?,
    val storeDeviceId: String?,
)
