/*
 * Supports the ConnectD3 BLE screen. It picks the runtime permissions for the SDK level, turns
 * scan results into BleDeviceUi entries, ranks and trims them, and maps connection state plus
 * warmup and handshake details to a status label. Scan results go through toBleDeviceUi, which
 * reuses the previous entry for that address, then through trimDiscoveredDevices and
 * buildVisibleDevices. bleDeviceComparator gives the shared ranking. Warmup counts as active when
 * a positive remaining count is given, or when the start time lies within ConnectWarmupWindowMs of
 * the server time.
 */
package com.zenladex.ddot

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import android.bluetooth.le.ScanResult
import com.zenladex.ddot.api.ServerTimeProvider
import java.util.Locale

/**
 * On Android 12 (S) and later, scanning and connecting need the two Bluetooth runtime permissions.
 * Earlier versions need fine location for BLE scans instead.
 */
internal fun requiredBlePermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * Idle, Connected and Failed fall back to the derived sensor status. The transitional states
 * return their own fixed labels and ignore the other arguments.
 */
internal fun BleConnectionState.toConnectStatusLabel(
    fallback: String?,
    warmupStartAt: String?,
    warmupRemainingSeconds: Int?,
    pairingInProgress: Boolean,
    handshakeStep: String?
): String {
    return when (this) {
        BleConnectionState.Idle,
        BleConnectionState.Connected -> deriveConnectSensorStatusLabel(
            rawStatus = fallback,
            warmupStartAt = warmupStartAt,
            warmupRemainingSeconds = warmupRemainingSeconds,
            pairingInProgress = pairingInProgress,
            handshakeStep = handshakeStep
        )
        BleConnectionState.Disconnected -> "Disconnected"
        BleConnectionState.Connecting -> "Connecting"
        BleConnectionState.Discovering -> "Discovering"
        BleConnectionState.Reconnecting -> "Reconnecting"
        BleConnectionState.Failed -> deriveConnectSensorStatusLabel(
            rawStatus = fallback,
            warmupStartAt = warmupStartAt,
            warmupRemainingSeconds = warmupRemainingSeconds,
            pairingInProgress = pairingInProgress,
            handshakeStep = handshakeStep
        )
    }
}

/**
 * Warmup takes priority over pairing, and pairing takes priority over the label from
 * deriveSensorStatusLabel. Example: with no remaining count and a start 20 minutes ago, the age is
 * 1,200,000 ms, inside the 3,600,000 ms window, so the result is "Warming up". A start in the
 * future gives a negative age, which falls outside the range, so it does not count as warmup.
 */
internal fun deriveConnectSensorStatusLabel(
    rawStatus: String?,
    warmupStartAt: String?,
    warmupRemainingSeconds: Int?,
    pairingInProgress: Boolean,
    handshakeStep: String?
): String {
    val normalized = deriveSensorStatusLabel(rawStatus)
    val warmupActive = (warmupRemainingSeconds ?: 0) > 0 ||
        AppDateTime.parseApiUtc(warmupStartAt)?.let { sensorStart ->
            val ageMs = ServerTimeProvider.currentTimeMillis() - sensorStart.time
            ageMs in 0 until ConnectWarmupWindowMs
        } == true
    if (warmupActive) return "Warming up"
    return when {
        pairingInProgress || isPairingHandshakeStep(handshakeStep) -> "Pairing device, please wait"
        normalized == "Connected" -> normalized
        else -> normalized
    }
}

/**
 * Matching is exact and case sensitive after trimming. A null or blank step never counts as
 * pairing.
 */
internal fun isPairingHandshakeStep(handshakeStep: String?): Boolean {
    val value = handshakeStep?.trim().orEmpty()
    if (value.isBlank()) return false
    return value in setOf(
        "Reading sensor features",
        "Fetching password",
        "Setting password",
        "Verifying password",
        "Verifying fetched password",
        "Verifying restored password",
        "Retrying password verification",
        "Recovering verify acknowledgement",
        "Reading factory code",
        "Activating transmitter",
        "Retrying transmitter activation",
        "Activated"
    )
}

/**
 * A positive explicit count is used as given. Otherwise the remaining time is the start plus one
 * hour minus nowMillis, clamped at zero. The result is null when the count is zero or null and the
 * start does not parse. Example: 125 seconds gives "02:05", and a start 61 minutes ago gives
 * "00:00".
 */
internal fun computeWarmupRemainingText(
    warmupStartAt: String?,
    warmupRemainingSeconds: Int?,
    nowMillis: Long
): String? {
    val remainingSeconds = when {
        (warmupRemainingSeconds ?: 0) > 0 -> warmupRemainingSeconds ?: 0
        else -> {
            val start = AppDateTime.parseApiUtc(warmupStartAt) ?: return null
            val endMs = start.time + ConnectWarmupWindowMs
            ((maxOf(endMs - nowMillis, 0L)) / 1000L).toInt()
        }
    }
    // Minutes are not capped at 59, so 3,700 seconds formats as "61:40".
    val minutes = remainingSeconds / 60
    val seconds = remainingSeconds % 60
    // Locale.US keeps ASCII digits whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

internal fun buildVisibleDevices(
    devices: List<BleDeviceUi>,
    targetSerialSuffix: String?,
    displaySerial: String?,
    targetIdentity: String?
): List<BleDeviceUi> {
    // Real devices exclude heuristic and aggregated entries. When targetIdentity is set, a device
    // must also likely match it by activation serial, or by display name when it has no serial.
    val filteredRealDevices = devices.filter { device ->
        if (device.isHeuristicCandidate || device.isAggregatedTarget) false else
        targetIdentity.isNullOrBlank() || d3SerialsLikelyMatch(device.activationSerial ?: device.displayName, targetIdentity)
    }
    // Candidates are sorted first so that the aggregated entry summarises them in ranked order. It
    // takes the strongest RSSI and reports a service match if any candidate has one.
    val heuristicCandidates = devices.filter { it.isHeuristicCandidate && !it.isAggregatedTarget }
        .sortedWith(bleDeviceComparator())
    if (heuristicCandidates.isEmpty()) return filteredRealDevices

    // Nameless candidates are collapsed into one aggregated entry shown ahead of the named devices.
    return listOf(
        BleDeviceUi(
            identifier = targetSerialSuffix?.let { "known-target:$it" } ?: "known-target:${targetIdentity ?: "nearby"}",
            displayName = displaySerial?.let { "Nearby sensor for $it" }
                ?: targetSerialSuffix?.let { "Nearby sensor ending $it" }
                ?: "Nearby D3 sensor",
            activationSerial = displaySerial,
            rssi = heuristicCandidates.maxOfOrNull { it.rssi } ?: -127,
            isStoredTarget = !targetIdentity.isNullOrBlank(),
            isServiceMatch = heuristicCandidates.any { it.isServiceMatch },
            isHeuristicCandidate = false,
            isAggregatedTarget = true
        )
    ) + filteredRealDevices
}

/**
 * Reading device.name is permission-checked on Android 12 and later, so this needs the grants from
 * requiredBlePermissions. The result is null when there is no address. An unnamed advertisement
 * becomes a heuristic candidate only if it advertises the D3 service or is already known.
 */
@SuppressLint("MissingPermission")
internal fun ScanResult.toBleDeviceUi(
    existing: BleDeviceUi?,
    targetSerialSuffix: String?
): BleDeviceUi? {
    val address = device.address ?: return null
    val advertisedName = scanRecord?.deviceName?.takeIf { it.isNotBlank() }
        ?: device.name?.takeIf { it.isNotBlank() }
    val serviceMatch = advertisesD3CgmService()
    // A serial-like advertised name replaces the stored serial. Otherwise the serial from the
    // earlier scan is kept.
    val activationSerial = advertisedName?.takeIf { isLikelyD3Serial(it) } ?: existing?.activationSerial
    val reconnectNameMatch = advertisedName?.let(::isLikelyD3ReconnectName) == true
    if (advertisedName.isNullOrBlank()) {
        if (serviceMatch || existing != null) {
            return BleDeviceUi(
                identifier = address,
                displayName = targetSerialSuffix?.let { "Nearby D3 sensor ($it)" } ?: "Nearby D3 sensor",
                activationSerial = existing?.activationSerial,
                rssi = rssi,
                isStoredTarget = !targetSerialSuffix.isNullOrBlank(),
                isServiceMatch = serviceMatch,
                isHeuristicCandidate = true,
                isAggregatedTarget = false
            )
        }
        return null
    }
    // A named device is kept if it matches the service, has a serial-like name, has a
    // reconnect-like name, or was seen before.
    if (!serviceMatch && activationSerial == null && !reconnectNameMatch && existing == null) {
        return null
    }
    // The existing display name takes precedence, so an entry keeps its first label across scans.
    val stableDisplayName = existing?.displayName ?: activationSerial ?: advertisedName
    return BleDeviceUi(
        identifier = address,
        displayName = stableDisplayName,
        activationSerial = activationSerial,
        rssi = rssi,
        isStoredTarget = if (targetSerialSuffix.isNullOrBlank()) false else {
            (activationSerial?.uppercase()?.contains(targetSerialSuffix) == true) ||
                advertisedName.uppercase().contains(targetSerialSuffix)
        },
        isServiceMatch = serviceMatch,
        isHeuristicCandidate = false,
        isAggregatedTarget = false
    )
}

/**
 * Compares the full string form of each advertised service UUID, ignoring case. A missing scan
 * record or UUID list gives false.
 */
internal fun ScanResult.advertisesD3CgmService(): Boolean {
    val serviceUuids = scanRecord?.serviceUuids ?: return false
    return serviceUuids.any { parcelUuid ->
        parcelUuid.uuid.toString().equals(D3CgmServiceUuid, ignoreCase = true)
    }
}

/**
 * Builds a compact log summary. It shows the first segment of each service UUID, each manufacturer
 * company id in hex with its payload length, and each service-data UUID prefix with its length.
 * Empty parts show as "-", for example "uuids=0000181f mfg=- svc=-".
 */
internal fun ScanResult.advertisementSummary(): String {
    val record = scanRecord ?: return "none"
    val serviceUuids = record.serviceUuids
        ?.joinToString(",") { it.uuid.toString().substringBefore('-') }
        .orEmpty()
        .ifBlank { "-" }
    val manufacturerData = buildList {
        val sparse = record.manufacturerSpecificData
        for (index in 0 until sparse.size()) {
            val companyId = sparse.keyAt(index)
            val bytes: ByteArray? = sparse.valueAt(index)
            add("${companyId.toString(16)}:${bytes?.size ?: 0}")
        }
    }.joinToString(",").ifBlank { "-" }
    val serviceData = record.serviceData.entries.joinToString(",") {
        val uuid = it.key.uuid.toString().substringBefore('-')
        "$uuid:${(it.value?.size ?: 0)}"
    }.ifBlank { "-" }
    return "uuids=$serviceUuids mfg=$manufacturerData svc=$serviceData"
}

/**
 * The DN- and DX- prefixes pass whatever follows them. Any other value needs two letters, a hyphen
 * and at least six letters or digits after trimming and upper-casing, so "ab-12cd34" matches.
 */
internal fun isLikelyD3Serial(value: String): Boolean {
    val normalized = value.trim().uppercase()
    return normalized.startsWith("DN-") ||
        normalized.startsWith("DX-") ||
        normalized.matches(Regex("""^[A-Z]{2}-[A-Z0-9]{6,}$"""))
}

/**
 * Applies the same rules as isLikelyD3Serial, and also accepts any name starting with "D3".
 * Reconnect names are therefore broader than serials.
 */
internal fun isLikelyD3ReconnectName(value: String): Boolean {
    val normalized = value.trim().uppercase()
    return normalized.startsWith("DN-") ||
        normalized.startsWith("DX-") ||
        normalized.startsWith("D3") ||
        normalized.matches(Regex("""^[A-Z]{2}-[A-Z0-9]{6,}$"""))
}

/**
 * Keeps the best 8 entries by the comparator, replacing the contents of the caller's list in
 * place.
 */
internal fun trimDiscoveredDevices(devices: MutableList<BleDeviceUi>) {
    val trimmed = devices
        .sortedWith(bleDeviceComparator())
        .take(8)
    devices.clear()
    devices.addAll(trimmed)
}

/**
 * Orders stored targets first, then service matches, then entries with a serial, then stronger
 * signal. A descending boolean puts true first, and a higher (less negative) RSSI ranks ahead.
 */
internal fun bleDeviceComparator(): Comparator<BleDeviceUi> {
    return compareByDescending<BleDeviceUi> { it.isStoredTarget }
        .thenByDescending { it.isServiceMatch }
        .thenByDescending { it.activationSerial != null }
        .thenByDescending { it.rssi }
}

internal const val ConnectD3Tag = "ConnectD3"
/**
 * One hour in milliseconds, shared by warmup detection and the remaining-time text.
 */
internal const val ConnectWarmupWindowMs = 60L * 60_000L
private const val D3CgmServiceUuid = "0000181f-0000-1000-8000-00805f9b34fb"
