/*
 * Holds the tuning constants and small predicates a BLE CGM session uses: connect and scan
 * timeouts, retry and backoff limits, backfill sizing and settle delays. Model checks choose the
 * flow per phone. The strict-flow model gets both the longer connect timeout and the notification
 * control point. Control point selection tries the strict model, then a fixed model set, then an
 * SDK/OEM fallback, and returns at the first match. Scan helpers test advertised service UUIDs and
 * name patterns to pick reconnect candidates.
 */
package com.zenladex.ddot

import android.bluetooth.le.ScanResult
import android.os.Build
import java.util.Locale

internal const val AutoReconnectScanTimeoutMs = 8_000L

/**
 * Defaults to the running device's model. The strict-flow model gets 20000 ms, and every other
 * model gets 12000 ms.
 */
internal fun connectAttemptTimeoutMs(model: String = Build.MODEL): Long =
    if (supportsStrict861VerifyFlow(model)) {
        StrictFlowConnectAttemptTimeoutMs
    } else {
        ConnectAttemptTimeoutMs
    }

internal fun logFactoryCode(code: Int?): String =
    when (val formatted = formatFactoryCode(code)) {
        // When the formatter yields null, the raw integer is logged instead, so 42 becomes "42". A
        // null code becomes the literal text "null".
        null -> code?.toString() ?: "null"
        else -> formatted
    }

internal fun supportsStrict861VerifyFlow(model: String?): Boolean =
    model.equals(StrictFlowTargetModel, ignoreCase = true)

internal fun supportsNotificationControlPointForModel(
    model: String?,
    sdkInt: Int = Build.VERSION.SDK_INT,
    manufacturer: String = Build.MANUFACTURER,
    brand: String = Build.BRAND
): Boolean {
    if (supportsStrict861VerifyFlow(model)) return true
    // Matching ignores case. A null model skips this check and falls through to the OEM rule.
    if (model != null && NotificationControlPointModels.any { model.equals(it, ignoreCase = true) }) {
        return true
    }
    return shouldUseNotificationControlPointForAndroidOem(sdkInt, manufacturer, brand)
}

/** Android 10 and older, and OPPO-family OEMs, always use the notification control point. */
internal fun shouldUseNotificationControlPointForAndroidOem(
    sdkInt: Int,
    manufacturer: String,
    brand: String
): Boolean {
    // Joining manufacturer and brand lets a match in either field count. Locale.US keeps
    // lowercasing the same whatever the device locale.
    val oem = "$manufacturer $brand".lowercase(Locale.US)
    // This is substring matching, so any combined string that contains one of these tokens counts.
    val affectedOem = listOf("realme", "oppo", "oneplus", "oplus").any { oem.contains(it) }
    return sdkInt <= Build.VERSION_CODES.Q || affectedOem
}

internal fun d3BleAdvertisesD3CgmService(result: ScanResult): Boolean =
    result.scanRecord?.serviceUuids?.any { it.uuid.toString().equals(D3BleServiceUuid, ignoreCase = true) } == true

internal fun d3BleIsLikelyReconnectName(value: String): Boolean {
    // Trimming and uppercasing first lets " dx-abc " match the DX- prefix.
    val name = value.trim().uppercase(Locale.US)
    return name.startsWith("DN-") ||
        name.startsWith("DX-") ||
        Regex("""^[A-Z]{2}-[A-Z0-9]{6,}$""").matches(name) ||
        name.startsWith("D3 ")
}

internal const val D3BleTag = "D3Ble"

private val NotificationControlPointModels = setOf("23124RN87I")

private const val StrictFlowTargetModel = "22120RN86I"

internal val ActiveStreamingSteps = setOf("Activated", "Streaming", "Syncing past data", "Connected, waiting for data")
internal const val D3BleServiceUuid = "0000181f-0000-1000-8000-00805f9b34fb"

internal const val ConnectAttemptTimeoutMs = 12_000L

internal const val ControlPointIndicationSettleMs = 1_000L

internal const val Android10ControlPointSettleMs = 2_000L

internal const val Strict861GattRefreshDiscoverDelayMs = 600L

internal const val Recent2aa9EvidenceWindowMs = 15_000L

internal const val MaxVerifyRetries = 1
internal const val MaxActivateRetries = 1
internal const val BackfillChunkSize = 100
internal const val BackfillTimeoutMs = 15_000L

internal const val AacResponseTimeoutMs = 5_000L
internal const val BackfillBusyMaxRetries = 3
internal const val BackfillBusyRetryMs = 6_000L
internal const val BackfillHistoryErrorMaxRetries = 1
internal const val BackfillHistoryErrorRetryMs = 3_000L

internal const val BackfillUploadCoalesceMs = 300L

internal const val RecentMeasurementIdentityLimit = 512

internal const val MeasurementSubscriptionRefreshDebounceMs = 5_000L
internal const val MeasurementWatchdogTimeoutMs = 20_000L

internal const val StrictFlowConnectAttemptTimeoutMs = 20_000L
internal const val BaseReconnectDelayMs = 3_000L
internal const val ReconnectScanCandidateRssiThreshold = -60
internal const val MaxReconnectExponent = 4
internal const val MaxReconnectConnectTimeoutsPerAddress = 2
internal const val MaxReconnectCampaignAttempts = 8
internal const val ReconnectGiveUpRetryCooldownMs = 60_000L
internal const val GattReleaseDelayBeforeReconnectMs = 2_500L
internal const val GattCooldownAfterConnectFailureMs = 2_500L

internal const val ManualDisconnectCloseFallbackMs = 3_000L

internal const val MaxVerifyRecoveryReconnects = 1
internal const val VerifyRecoveryReconnectDelayMs = 800L

internal const val StatusRefreshMs = 60_000L

internal const val AndroidGattStatus133 = 133
