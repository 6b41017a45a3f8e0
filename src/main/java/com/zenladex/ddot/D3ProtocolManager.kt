package com.zenladex.ddot

import java.io.ByteArrayOutputStream
import java.util.Date

/**
 * D3 protocol command construction and response parsing.
 */
class D3ProtocolManager(private val securityManager: D3SecurityManager) {

    companion object {
        const val RESPONSE_PREFIX: Int = 0x1C
        const val OPCODE_SET_PASSWORD: Int = 0x7A
        const val OPCODE_VERIFY_PASSWORD: Int = 0x7B
        const val OPCODE_ACTIVATE: Int = 0x1A
        const val OPCODE_REPORT_STORED_RECORDS: Int = 0x01
    }

    /** Response context for 2aac parsing (which decryption was used). */
    enum class ResponseContext {
        SetPassword,
        VerifyOrActivate
    }

    // ---------- Command builders ----------

    /**
     * Build set_password (0x7A) command payload: op(1) + AES(16). Uses initial key only.
     * Inner payload: two password bytes followed by up to 7 bytes of the serial number.
     */
    fun buildSetPasswordCommand(password: String, serialNumber: String): ByteArray? {
        val pwdPair = securityManager.passwordToBytes(password) ?: return null
        val (lsbByte, msbByte) = pwdPair
        val snBytes = serialNumber.removePrefix("").removePrefix("")
            .take(7)
            .toByteArray(Charsets.UTF_8)
        val payload = byteArrayOf(msbByte, lsbByte) + snBytes
        val encrypted = securityManager.aes128EcbEncrypt(payload, D3SecurityManager.D3_INITIAL_KEY) ?: return null
        val aes16 = encrypted.copyOfRange(0, 16)
        return byteArrayOf(OPCODE_SET_PASSWORD.toByte()) + aes16
    }

    /**
     * Build verify_password (0x7B) command, encrypted with the custom key
     * (or the key derived from the password when no custom key is set).
     * Inner payload: [opcode: 1byte][0x00][pwdMsb: 1byte][pwdLsb: 1byte]
     */
    fun buildVerifyPasswordCommand(password: String): ByteArray? {
        val key = securityManager.currentCustomKey() ?: securityManager.derivedKey(password) ?: return null
        val pwdPair = securityManager.passwordToBytes(password) ?: return null
        val (pwdLsb, pwdMsb) = pwdPair
        // [0x7B] [0x00] [MSB] [LSB]
        val innerForCrc = byteArrayOf(
            OPCODE_VERIFY_PASSWORD.toByte(),
            0x00.toByte(),
            pwdMsb.toByte(),
            pwdLsb.toByte()
        )
        val crc = securityManager.crc16Ccitt(innerForCrc)
        val data = innerForCrc + byteArrayOf((crc and 0xff).toByte(), ((crc shr 8) and 0xff).toByte())
        return securityManager.aes128EcbEncrypt(data, key)
    }

    /**
     * Build activate (0x1A) command, encrypted with the custom key.
     * Inner payload: [0x1A][timestamp: 4bytes][factoryInfo: 2bytes][timeZone: 1byte]
     *   [reserved: 1byte][fromByte: 1byte][appVerMajor: 1byte][appVerMinor: 1byte]
     *   [appVerBuild: 1byte][crc16: 2bytes]
     * A time zone offset outside the signed byte range is sent as 0.
     */
    fun buildActivateCommand(
        startTimeUtc: Date,
        factoryCalibrationCode: Int,
        timezoneOffsetMinutes: Int,
        fromByte: Int = 0x01,
        appVersion: String = "1.0.0"
    ): ByteArray? {
        val key = securityManager.currentCustomKey() ?: return null
        val out = ByteArrayOutputStream()
        out.write(OPCODE_ACTIVATE)
        val ts = (startTimeUtc.time / 1000).toInt()
        out.write(ts and 0xff)
        out.write((ts shr 8) and 0xff)
        out.write((ts shr 16) and 0xff)
        out.write((ts shr 24) and 0xff)
        out.write(factoryCalibrationCode and 0xff)
        out.write((factoryCalibrationCode shr 8) and 0xff)
        out.write((timezoneOffsetMinutes.takeIf { it in -128..127 } ?: 0) and 0xff)
        out.write(0) // reserved, always 0
        out.write(fromByte and 0xff)
        val ver = parseVersion(appVersion)
        for (b in ver) out.write(b.toInt() and 0xff)
        val inner = out.toByteArray()
        val crc = securityManager.crc16Ccitt(inner)
        out.write(crc and 0xff)
        out.write((crc shr 8) and 0xff)
        return securityManager.aes128EcbEncrypt(out.toByteArray(), key)
    }

    /**
     * Build report_stored_records command, encrypted with the custom key.
     */
    fun buildReportStoredRecordsCommand(startSequence: Int, stopSequence: Int): ByteArray? {
        val key = securityManager.currentCustomKey() ?: return null
        val inner = byteArrayOf(
            OPCODE_REPORT_STORED_RECORDS.toByte(),
            (startSequence and 0xff).toByte(), ((startSequence shr 8) and 0xff).toByte(),
            (stopSequence and 0xff).toByte(), ((stopSequence shr 8) and 0xff).toByte()
        )
        val crc = securityManager.crc16Ccitt(inner)
        return securityManager.aes128EcbEncrypt(inner + byteArrayOf((crc and 0xff).toByte(), ((crc shr 8) and 0xff).toByte()), key)
    }

    // ---------- Response parsing ----------

    /**
     * Parsed 2aac response: opcode and status.
     * success is true when status is 1.
     */
    data class Parsed2AacResponse(val opcode: Int, val status: Int, val success: Boolean)

    data class Parsed2AacResponseDebug(
        val rawHex: String,
        val decryptedHex: String?,
        val opcode: Int,
        val status: Int,
        val success: Boolean
    )

    /**
     * Parse 2aac notification: either plaintext (starts with 0x1C) or encrypted 16B.
     * [context] determines which key is used for decryption.
     */
    fun parse2AacResponse(data: ByteArray, context: ResponseContext): Parsed2AacResponse? {
        val debug = parse2AacResponseDebug(data, context) ?: return null
        return Parsed2AacResponse(
            opcode = debug.opcode,
            status = debug.status,
            success = debug.success
        )
    }

    fun parse2AacResponseDebug(data: ByteArray, context: ResponseContext): Parsed2AacResponseDebug? {
        val rawHex = toHexString(data)
        val plain: ByteArray = if (data.size == 16 && data.firstOrNull() != RESPONSE_PREFIX.toByte()) {
            val key = when (context) {
                ResponseContext.SetPassword -> D3SecurityManager.D3_INITIAL_KEY
                ResponseContext.VerifyOrActivate -> securityManager.currentCustomKey() ?: return null
            }
            val dec = securityManager.aes128EcbDecrypt(data, key) ?: return null
            securityManager.unpadPkcs7(dec) ?: dec
        } else {
            data
        }
        val decryptedHex = if (plain === data) null else toHexString(plain)
        if (plain.size < 5 || plain[0] != RESPONSE_PREFIX.toByte()) return null
        val crcStored = (plain[plain.size - 2].toInt() and 0xFF) or ((plain[plain.size - 1].toInt() and 0xFF) shl 8)
        val toCheck = plain.copyOf(plain.size - 2)
        if (crcStored != securityManager.crc16Ccitt(toCheck)) return null
        val opcode = plain[1].toInt() and 0xFF
        val status = plain[2].toInt() and 0xFF
        return Parsed2AacResponseDebug(
            rawHex = rawHex,
            decryptedHex = decryptedHex,
            opcode = opcode,
            status = status,
            success = status == 1
        )
    }

    /**
     * Parsed 2a52 response for REPORT_STORED_RECORDS.
     * success is true when status is 1.
     */
    data class Parsed2A52Response(val status: Int, val success: Boolean)

    /**
     * Parse 2a52 response for REPORT_STORED_RECORDS.
     * Payload is plaintext (no AES): [0x1C][0x01][status]...[crc16].
     */
    fun parse2A52Response(data: ByteArray): Parsed2A52Response? {
        if (data.size < 5) return null
        if (data[0] != RESPONSE_PREFIX.toByte() || data[1] != OPCODE_REPORT_STORED_RECORDS.toByte()) return null
        
        val crcStored = (data[data.size - 2].toInt() and 0xFF) or ((data[data.size - 1].toInt() and 0xFF) shl 8)
        val toCheck = data.copyOf(data.size - 2)
        if (crcStored != securityManager.crc16Ccitt(toCheck)) return null
        
        val status = data[2].toInt() and 0xFF
        return Parsed2A52Response(
            status = status,
            success = status == 1
        )
    }

    // ---------- Helpers ----------

    private fun parseVersion(version: String): ByteArray {
        val parts = version.split('.').take(3).map { it.toIntOrNull()?.coerceIn(0, 255) ?: 0 }
        return byteArrayOf(
            parts.getOrElse(0) { 0 }.toByte(),
            parts.getOrElse(1) { 0 }.toByte(),
            parts.getOrElse(2) { 0 }.toByte()
        )
    }
}

/** Format byte array as hex string (e.g. "1C 01 01 EA 30"). */
fun toHexString(bytes: ByteArray): String =
    bytes.joinToString(" ") { String.format("%02X", it) }
