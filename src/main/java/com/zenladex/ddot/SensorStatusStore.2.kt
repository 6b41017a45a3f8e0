package com.zenladex.ddot

import com.zenladex.ddot.api.ServerTimeProvider
import java.util.Locale

/**
 * Accepts only six colon-separated hex pairs, in either case and after trimming. Dash-separated or
 * bare hex is rejected.
 */
internal fun String.isReconnectableBluetoothIdentifier(): Boolean =
    Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$", RegexOption.IGNORE_CASE).matches(trim())

fun formatSensorDisplaySerial(serial: String?): String? {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // A QR-style serial found anywhere in the input wins over the raw text. Example:
    // "DN-ABC123-XY" becomes "ABC123".
    val canonical = extractSerialFromQrPayload(trimmed) ?: trimmed
    val shortSerial = canonical
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .substringBefore('-')
    return shortSerial.takeIf { it.isNotBlank() }
}

/**
 * Like the display form, but without QR extraction, and keeps only letters and digits, uppercased.
 * Example: " dn-ab_12-9 " becomes "AB12".
 */
fun normalizeD3SerialIdentity(serial: String?): String? {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return trimmed
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .substringBefore('-')
        .filter { it.isLetterOrDigit() }
        .uppercase()
        .takeIf { it.isNotBlank() }
}

/**
 * Order is kept and duplicates collapse. Example: "DN-ABC12345-WXYZ" gives ABC12345, 12345, 2345
 * and WXYZ.
 */
fun d3SensorIdentityVariants(serial: String?): Set<String> {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return emptySet()
    val stripped = trimmed
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .uppercase(Locale.US)
    val variants = linkedSetOf<String>()

    normalizeD3SerialIdentity(stripped)?.let { canonical ->
        variants += canonical
        // Takes the trailing run of at least four digits from the canonical form.
        Regex("(\\d{4,})$").find(canonical)?.groupValues?.getOrNull(1)?.let { digits ->
            variants += digits
            variants += digits.takeLast(4)
        }
    }

    stripped
        .substringAfter('-', "")
        .filter { it.isLetterOrDigit() }
        .takeIf { token -> token.isNotBlank() }
        ?.let { token ->
            variants += token
            variants += token.takeLast(4)
        }

    Regex("[A-Z0-9]{4,}")
        .findAll(stripped)
        .map { it.value }
        .forEach { token ->
            variants += token
            variants += token.takeLast(4)
        }

    return variants
        .filter { it.isNotBlank() }
        .toSet()
}

/**
 * Checks go from strictest to loosest: equal canonical forms, then display containment, then any
 * shared variant. Because variants include last-four tails, two serials that share only their
 * final four characters still match.
 */
fun d3SerialsLikelyMatch(candidateSerial: String?, targetSerial: String?): Boolean {
    val candidate = candidateSerial?.trim()?.takeIf { it.isNotBlank() } ?: return false
    val target = targetSerial?.trim()?.takeIf { it.isNotBlank() } ?: return false

    val candidateDisplay = formatSensorDisplaySerial(candidate)?.uppercase(Locale.US)
    val targetDisplay = formatSensorDisplaySerial(target)?.uppercase(Locale.US)

    val candidateCanonical = normalizeD3SerialIdentity(candidate)
    val targetCanonical = normalizeD3SerialIdentity(target)

    if (candidateCanonical != null && targetCanonical != null && candidateCanonical == targetCanonical) {
        return true
    }

    // Containment works in either direction, so a short serial matches any longer one that
    // includes it.
    if (
        !candidateDisplay.isNullOrBlank() &&
        !targetDisplay.isNullOrBlank() &&
        (candidateDisplay.contains(targetDisplay) || targetDisplay.contains(candidateDisplay))
    ) {
        return true
    }

    val targetVariants = d3SensorIdentityVariants(target)
    val candidateVariants = d3SensorIdentityVariants(candidate)

    return candidateVariants.any { candidateVariant ->
        targetVariants.any { targetVariant -> targetVariant == candidateVariant }
    }
}

/**
 * The match may sit anywhere in the payload and is returned uppercased. Returns null when nothing
 * matches.
 */
fun extractSerialFromQrPayload(payload: String?): String? {
    val trimmed = payload?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return Regex("B8Q[0-9A-Z]+-[0-9A-Z]{4}", RegexOption.IGNORE_CASE)
        .find(trimmed)
        ?.value
        ?.uppercase(Locale.US)
}

internal fun String.isMaskedSensorSerial(): Boolean = contains('*')

fun formatDeviceDisplayName(deviceId: String?, serialNumber: String?): String {
    // Precedence is QR canonical, then QR display, then raw display, then raw canonical, and only
    // then the device id.
    extractSerialFromQrPayload(serialNumber)
        ?.let { normalizeD3SerialIdentity(it)?.let { canonical -> return "DN-$canonical" }
            formatSensorDisplaySerial(it)?.let { serial -> return "DN-$serial" } }
    formatSensorDisplaySerial(serialNumber)?.let { return "DN-$it" }
    normalizeD3SerialIdentity(serialNumber)?.let { return "DN-$it" }

    val fallbackId = deviceId?.takeIf { it.isNotBlank() }?.replace("-", "")?.uppercase()
    return when {
        fallbackId == null -> "D3 Sensor"
        // Example: device id "ab-cd-1234-5678" becomes "ABCD12345678", shown as "D3-12345678".
        fallbackId.length >= 8 -> "D3-${fallbackId.takeLast(8)}"
        else -> "D3-$fallbackId"
    }
}

fun formatFactoryCode(code: Int?): String? {
    // Zero and negatives give null. Only padding applies, so 7 gives "0007" and 12345 stays
    // "12345".
    val safeCode = code?.takeIf { it > 0 } ?: return null
    return String.format(Locale.US, "%04d", safeCode)
}

fun normalizeFactoryCode(code: String?): String? {
    val digits = code?.trim().orEmpty().filter { it.isDigit() }
    if (digits.isBlank()) return null
    // Example: "FC-0012345" has the digits "0012345" and gives "2345"; "12" gives "0012".
    val lastFour = digits.takeLast(4)
    return lastFour.padStart(4, '0')
}

internal fun shouldPreservePairingSerialIdentity(
    pairingInProgress: Boolean,
    preferredCurrent: String?,
    incomingCanonical: String?,
): Boolean {
    // True only while pairing and when both canonical forms exist and differ.
    if (!pairingInProgress) return false
    val preserved = normalizeD3SerialIdentity(preferredCurrent)
    val incoming = normalizeD3SerialIdentity(incomingCanonical)
    return preserved != null && incoming != null && preserved != incoming
}

/**
 * Order matters: substring checks for warm-up run before the exact matches. Unknown statuses come
 * back untrimmed.
 */
internal fun deriveSensorStatusLabel(rawStatus: String?): String {
    val status = rawStatus?.trim().orEmpty()
    return when {
        status.isBlank() -> "No sensor"
        status.lowercase(Locale.ROOT).contains("warm") -> "Warming up"
        status.lowercase(Locale.ROOT).contains("polarization") -> "Warming up"
        status.lowercase(Locale.ROOT) == "active" -> "Connected"
        status.lowercase(Locale.ROOT) == "activated" -> "Connected"
        status.lowercase(Locale.ROOT) == "reconnecting" -> "Reconnecting"
        status.lowercase(Locale.ROOT) == "disconnected" -> "Disconnected"
        status.lowercase(Locale.ROOT).contains("re-pair") -> "Re-pair required"
        status.lowercase(Locale.ROOT) == "expired" -> "Expired"
        status.lowercase(Locale.ROOT) == "fault" -> "Fault"
        else -> rawStatus ?: "No sensor"
    }
}

fun isExpiredSensorState(rawStatus: String?, expiresAt: String?): Boolean {
    if (deriveSensorStatusLabel(rawStatus) == "Expired") return true
    // A missing or unparsable expiry means not expired. An expiry equal to the current trusted
    // time counts as expired.
    val expiryUtc = expiresAt?.let(AppDateTime::parseApiUtc) ?: return false
    return expiryUtc.time <= ServerTimeProvider.trustedCurrentTimeMillis()
}

fun expiredSensorDisposalMessage(rawStatus: String?, expiresAt: String?): String? =
    if (isExpiredSensorState(rawStatus, expiresAt)) {
        "Sensor expired. Remove it safely and throw it in the trash (medical waste)."
    } else {
        null
    }

internal fun String?.isRePairRequiredStatus(): Boolean =
    this?.trim()?.lowercase(Locale.ROOT)?.contains("re-pair") == true

internal fun String?.isWarmupLifecycleStatus(): Boolean {
    val normalized = this?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return normalized.contains("warm") || normalized.contains("polarization")
}
