/*
 * Binds or activates a BLE-connected sensor on the backend and then provisions its device
 * password, returning an outcome for the next step. It first looks up a reusable backend session
 * for the serial. That session and the values in SensorStatusStore are combined into a route
 * input, which D3SensorRouteResolver turns into one of three routes. Each route calls a different
 * repository operation. On success the connected BLE identifier is stored and a non-blank device
 * id is required before password provisioning. Each failure, including the early foreign-owner
 * rejection, becomes HandshakeFailed with a readable message.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.models.DeviceActivateResponse
import com.zenladex.ddot.logging.D3DiagnosticLogger

class D3NewSensorActivationFlow(
    private val deviceActivationRepository: DeviceActivationRepository,
    private val sensorStatusStore: SensorStatusStore,
    private val diagnosticLogger: D3DiagnosticLogger? = null
) {
    /**
     * Resolves the sensor route after the BLE connection, binds or activates the sensor on the
     * backend, then provisions the device password for the returned device id.
     */
    suspend fun activateBackendBindIdentityAndProvisionPassword(
        serialNumber: String,
        connectedBleIdentifier: String,
    ): NewSensorActivationOutcome {
        // The lookup result may be null; it feeds the route input and is also the required
        // selection when the route is ExistingOwnedSensor.
        val backendFoundSession =
            try {
                deviceActivationRepository.findReusableSessionForSerial(serialNumber, connectedBleIdentifier)
            } catch (error: DeviceActivationRepository.ForeignOwnerSensorException) {
                // Only the normalized serial identity is logged, with an empty value when
                // normalization yields null.
                diagnosticLogger?.warn(
                    category = "activation",
                    message = "foreign_owner_blocked",
                    meta = mapOf("serialIdentity" to (normalizeD3SerialIdentity(serialNumber) ?: ""))
                )
                // Returning here skips route resolution, so a sensor owned by another profile
                // never reaches any bind or activate call.
                return NewSensorActivationOutcome.HandshakeFailed(
                    error.message
                        ?: "This sensor is linked to another profile on this phone."
                )
            }

        // Metadata values must be strings, so the boolean route flags below are converted with
        // toString.
        val routeInput = buildD3SensorRouteInputAfterBle(sensorStatusStore, serialNumber, backendFoundSession)
        diagnosticLogger?.info(
            category = "route_resolution",
            message = "route_input_after_ble",
            meta = buildMap {
                put("incomingIdentity", routeInput.incomingSerialIdentity)
                put("guidedPending", routeInput.guidedActivationPending.toString())
                put("rePairRequired", routeInput.isRePairRequired.toString())
                put("rePairIdentityMatch", routeInput.rePairSerialOrFactoryMatches.toString())
                put("hasOwnedSelection", (routeInput.ownedBackendSelection != null).toString())
            }
        )
        val route = D3SensorRouteResolver.resolve(routeInput)
        diagnosticLogger?.info(
            category = "route_resolution",
            message = "route_resolved",
            meta = mapOf("route" to (route::class.simpleName ?: route.toString()))
        )

        // Every repository call and every error() inside this block is caught, so a thrown
        // exception becomes HandshakeFailed through onFailure. On success the BLE identifier is
        // stored first, then a blank or missing deviceId stops the flow, and a blank sessionId is
        // passed on as null.
        return runCatching {
            when (route) {
                // If no reusable session was found, error() throws IllegalStateException, and its
                // message becomes the HandshakeFailed text.
                D3SensorRoute.ExistingOwnedSensor -> {
                    val selection = backendFoundSession
                        ?: error("ExistingOwnedSensor route requires owned backend selection")
                    deviceActivationRepository.bindExistingOwnedSensorAfterBle(
                        selection = selection,
                        serialNumber = serialNumber,
                        bleIdentifier = connectedBleIdentifier
                    )
                }
                D3SensorRoute.Reconnect -> {
                    val inventorySession =
                        deviceActivationRepository.bindReconnectSessionFromInventoryLookup(
                            serialNumber = serialNumber,
                            bleIdentifier = connectedBleIdentifier
                        )
                    // Inventory binding is tried first. If it returns null while guided activation
                    // is pending, the flow fails rather than falling back. Otherwise it falls back
                    // to plain BLE activation.
                    if (inventorySession != null) {
                        inventorySession
                    } else if (sensorStatusStore.isGuidedActivationPending) {
                        error("Guided reconnect route could not bind session from inventory")
                    } else {
                        deviceActivationRepository.activateWithBle(serialNumber, connectedBleIdentifier)
                    }
                }
                // This route skips the inventory lookup and always requests activation as a new
                // sensor.
                D3SensorRoute.NewSensorActivation -> {
                    deviceActivationRepository.activateBleAsNewSensor(serialNumber, connectedBleIdentifier)
                }
            }
        }.fold(
            onSuccess = { activation ->
                migrateLocalIdentityAfterBackendActivation(connectedBleIdentifier)
                val deviceId = activation.deviceId?.takeIf { it.isNotBlank() }
                    ?: return NewSensorActivationOutcome.HandshakeFailed(
                        "Backend activation did not return a device id."
                    )
                val activationSessionId = activation.sessionId?.takeIf { it.isNotBlank() }
                val passwordResult = deviceActivationRepository.provisionPassword(
                    deviceId = deviceId,
                    sessionId = activationSessionId,
                    serialNumber = serialNumber,
                    qrPayload = sensorStatusStore.lastQrPayload,
                    bleIdentifier = connectedBleIdentifier
                )
                val workingPassword =
                    when (passwordResult) {
                        is DeviceActivationRepository.ProvisionPasswordResult.Success ->
                            passwordResult.password
                        // A missing password is not treated as failure: the outcome is still
                        // ReadyForFeatureRead, with a null provisionedPassword.
                        DeviceActivationRepository.ProvisionPasswordResult.Unavailable -> null
                    }
                diagnosticLogger?.info(
                    category = "activation",
                    message = "post_activate_provision_password",
                    meta = mapOf(
                        "result" to if (workingPassword != null) "success" else "unavailable_or_missing",
                        "deviceId" to deviceId
                    )
                )
                NewSensorActivationOutcome.ReadyForFeatureRead(
                    provisionedPassword = workingPassword,
                    canonicalDeviceId = deviceId,
                    canonicalSessionId = activationSessionId,
                    activationStatus = activation.status
                )
            },
            onFailure = { error ->
                diagnosticLogger?.error(
                    category = "activation",
                    message = "backend_bind_failed",
                    meta = mapOf("errorType" to error::class.java.simpleName),
                    throwable = error
                )
                if (error is DeviceActivationRepository.ForeignOwnerSensorException) {
                    // A foreign-owner error thrown during bind or activation gets the same
                    // fallback message as the early lookup check.
                    NewSensorActivationOutcome.HandshakeFailed(
                        error.message ?: "This sensor is linked to another profile on this phone."
                    )
                } else {
                    // For example, the owned-selection error() above reaches this branch with its
                    // own message, so the generic text appears only when the throwable has no
                    // message.
                    NewSensorActivationOutcome.HandshakeFailed(
                        error.message ?: "Device activation failed."
                    )
                }
            }
        )
    }

    /**
     * This runs on every successful activation before the device id check, so the BLE identifier
     * is remembered even when the outcome is HandshakeFailed for a missing id.
     */
    fun migrateLocalIdentityAfterBackendActivation(connectedBleIdentifier: String) {
        sensorStatusStore.rememberBleIdentifier(connectedBleIdentifier)
    }

    /**
     * The companion check applies the same rule as the inline takeIf: a null, empty or
     * whitespace-only deviceId gives false.
     */
    companion object {
        /**
         * Password provisioning needs a non-blank device id from the activation response.
         */
        fun canContinueToPasswordProvisionAfterActivate(activation: DeviceActivateResponse): Boolean =
            !activation.deviceId.isNullOrBlank()
    }
}
