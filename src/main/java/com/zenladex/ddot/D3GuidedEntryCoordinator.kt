/*
 * Turns a scanned QR payload, a typed serial plus factory code, or the last stored QR payload into
 * a pending explicit sensor switch in SensorStatusStore, ready for a BLE connect. Each entry
 * method checks its input first and returns a sealed result holding either readiness or a
 * user-facing message, logging to the diagnostic logger when one was supplied. Only after the
 * checks pass does it run the caller's callback and then write the switch target and factory code
 * to the store. A single shared instance is created on first use and handed out by the companion's
 * get.
 */
package com.zenladex.ddot

import android.content.Context

import com.zenladex.ddot.logging.D3DiagnosticLogger

class D3GuidedEntryCoordinator(
    private val sensorStatusStore: SensorStatusStore,
    private val diagnosticLogger: D3DiagnosticLogger? = null,
) {
    /**
     * As returned by submitQrPayload, notifyCodeScanned is always true and
     * backendActivationSucceeded is always false.
     */
    sealed class QrPayloadResult {
        data class ReadyForBleConnect(
            val rawQrPayload: String,
            val notifyCodeScanned: Boolean,
            val backendActivationSucceeded: Boolean,
        ) : QrPayloadResult()

        data class InvalidPayload(
            val message: String,
        ) : QrPayloadResult()
    }

    /**
     * Separate error types report whether the serial or the factory code failed its check.
     */
    sealed class ManualSerialResult {
        data object ReadyForBleConnect : ManualSerialResult()

        data class InvalidSerial(
            val message: String,
        ) : ManualSerialResult()

        data class InvalidFactoryCode(
            val message: String,
        ) : ManualSerialResult()
    }

    sealed class SwitchToScannedQrTargetResult {
        data class Prepared(
            val statusMessage: String,
            val qrSerial: String,
        ) : SwitchToScannedQrTargetResult()

        data class Error(
            val message: String,
        ) : SwitchToScannedQrTargetResult()
    }

    /**
     * Records the serial of the last scanned QR as the explicit sensor switch target
     * and prepares BLE manual pairing.
     */
    fun switchConnectTargetToLastScannedQr(
        prepareBleManualPairing: () -> Unit,
    ): SwitchToScannedQrTargetResult {
        val payload = sensorStatusStore.lastQrPayload
        val qrSerial = extractSerialFromQrPayload(payload)

        // A missing stored payload, or one from which no serial is extracted, returns here before
        // the store or the pairing callback is touched.
        if (qrSerial.isNullOrBlank()) {
            diagnosticLogger?.warn("guided_entry", "switch_qr_target no_stored_qr", emptyMap())
            return SwitchToScannedQrTargetResult.Error("Scan the 6241 sensor QR code first, then try again.")
        }

        sensorStatusStore.beginExplicitSensorSwitch(
            serialNumber = qrSerial,
            qrPayload = payload,
        )
        // Pairing is prepared only after the store has recorded the new target.
        prepareBleManualPairing()
        diagnosticLogger?.info(
            "guided_entry",
            "switch_qr_target prepared",
            mapOf("serialIdentity" to (normalizeD3SerialIdentity(qrSerial) ?: "")),
        )

        return SwitchToScannedQrTargetResult.Prepared(
            statusMessage = "Looking for $qrSerial nearby.",
            qrSerial = qrSerial,
        )
    }

    suspend fun submitQrPayload(
        trimmedPayload: String,
        onBackendActivationStarting: () -> Unit = {},
    ): QrPayloadResult {
        val parsed = Gs1Parser.parse(trimmedPayload)
        // When the parser finds no serial, the whole trimmed payload is used as the serial, so
        // only blank input or a blank parsed serial fails the next check.
        val serialNumber = parsed.serialNumber ?: trimmedPayload
        if (serialNumber.isBlank()) {
            diagnosticLogger?.warn("guided_entry", "qr_submit invalid_payload", mapOf("reason" to "missing_serial"))
            return QrPayloadResult.InvalidPayload("Unable to find a serial number in the QR payload.")
        }

        val normalizedIdentity = normalizeD3SerialIdentity(serialNumber)
        if (normalizedIdentity.isNullOrBlank()) {
            diagnosticLogger?.warn("guided_entry", "qr_submit invalid_payload", mapOf("reason" to "bad_identity"))
            return QrPayloadResult.InvalidPayload("Unable to find a serial number in the QR payload.")
        }

        // The callback runs only after both checks pass and before any store writes.
        onBackendActivationStarting()

        sensorStatusStore.beginExplicitSensorSwitch(
            serialNumber = serialNumber,
            qrPayload = parsed.rawPayload,
        )
        persistFactoryCodeFromParsed(parsed)
        // This is set false here and true in submitManualSerial, so the flag shows which entry
        // path last began a switch.
        sensorStatusStore.preferPersistedFactoryCodeForActivate = false

        diagnosticLogger?.info(
            "guided_entry",
            "qr_submit ready_for_ble_connect",
            mapOf(
                "serialIdentity" to normalizedIdentity,
                "hasFactoryCode" to (parsed.sensorCode != null).toString(),
            ),
        )

        return QrPayloadResult.ReadyForBleConnect(
            rawQrPayload = parsed.rawPayload,
            notifyCodeScanned = true,
            backendActivationSucceeded = false,
        )
    }

    suspend fun submitManualSerial(
        serialNumber: String,
        factoryCodeInput: String,
        onBackendActivationStarting: () -> Unit = {},
    ): ManualSerialResult {
        val normalizedIdentity = normalizeD3SerialIdentity(serialNumber)
        if (normalizedIdentity.isNullOrBlank()) {
            diagnosticLogger?.warn("guided_entry", "manual_serial invalid", emptyMap())
            return ManualSerialResult.InvalidSerial("Enter a valid serial number.")
        }

        val parsedFactoryCode = parseStrictFourDigitFactoryCode(factoryCodeInput)
        if (parsedFactoryCode == null) {
            diagnosticLogger?.warn("guided_entry", "manual_factory invalid", emptyMap())
            return ManualSerialResult.InvalidFactoryCode(
                "Enter the 4-digit factory code from your sensor packaging.",
            )
        }

        onBackendActivationStarting()

        // The serial is stored as typed rather than in normalized form, and no QR payload is
        // passed.
        sensorStatusStore.beginExplicitSensorSwitch(
            serialNumber = serialNumber,
        )
        sensorStatusStore.storeFactoryCode(parsedFactoryCode)
        // This path always stores a factory code before setting the flag.
        sensorStatusStore.preferPersistedFactoryCodeForActivate = true

        diagnosticLogger?.info(
            "guided_entry",
            "manual_serial ready_for_ble_connect",
            mapOf("serialIdentity" to normalizedIdentity, "factoryCodeStored" to true.toString()),
        )
        return ManualSerialResult.ReadyForBleConnect
    }

    private fun persistFactoryCodeFromParsed(parsed: Gs1ScanResult) {
        // A sensorCode of "0123" stores 123, while "0000" or a non-numeric code calls
        // storeFactoryCode not at all, leaving the store's factory code unchanged.
        parsed.sensorCode?.toIntOrNull()?.takeIf { it > 0 }?.let { code ->
            sensorStatusStore.storeFactoryCode(code)
        }
    }

    companion object {
        /**
         * Holds the shared instance once get has created it.
         */
        private var instance: D3GuidedEntryCoordinator? = null

        /**
         * Keeps only the digits of the input and accepts exactly four that form a positive number.
         */
        internal fun parseStrictFourDigitFactoryCode(input: String): Int? =
            input.trim()
                .filter { it.isDigit() }
                .takeIf { it.length == 4 }
                ?.toIntOrNull()
                ?.takeIf { it > 0 }

        fun get(context: Context): D3GuidedEntryCoordinator {
            // Only the application context reaches the store and logger, so a short-lived context
            // passed in is never held.
            val appContext = context.applicationContext
            val existing = instance
            // After the first call every later call returns the same instance, whatever context it
            // passes.
            if (existing != null) {
                return existing
            }

            val created = D3GuidedEntryCoordinator(
                sensorStatusStore = SensorStatusStore.get(appContext),
                diagnosticLogger = D3DiagnosticLogger.get(appContext),
            )
            instance = created
            return created
        }
    }
}
