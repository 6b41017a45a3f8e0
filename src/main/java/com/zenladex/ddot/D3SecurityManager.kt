package com.zenladex.ddot

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * D3 link security: the 4-digit password, the AES-128/ECB keys (the initial key for set_password,
 * the custom key derived from the verified password afterwards) and the packets' CRC.
 */
class D3SecurityManager {

    companion object {
        /** Key shared by app and sensor before a password is set. */
        val D3_INITIAL_KEY: ByteArray = ByteArray(16) { (0x30 + it * 7).toByte() }
    }

    @Volatile
    private var customKey: ByteArray? = null

    /** The password as a 16-bit number: (LSB, MSB). Only 4-digit numeric passwords are valid. */
    fun passwordToBytes(password: String): Pair<Byte, Byte>? {
        if (password.length != 4 || !password.all { it.isDigit() }) return null
        val value = password.toInt()
        return (value and 0xFF).toByte() to ((value shr 8) and 0xFF).toByte()
    }

    /** The initial key with its last two bytes replaced by the password's MSB and LSB. */
    fun derivedKey(password: String): ByteArray? {
        val (lsb, msb) = passwordToBytes(password) ?: return null
        return D3_INITIAL_KEY.copyOf().also {
            it[14] = msb
            it[15] = lsb
        }
    }

    fun currentCustomKey(): ByteArray? = customKey?.copyOf()

    fun updateCustomKey(password: String) {
        customKey = derivedKey(password)
    }

    fun clearCustomKey() {
        customKey = null
    }

    fun crc16Ccitt(data: ByteArray): Int = D3ProtocolSupport.crc16Ccitt(data)

    /** PKCS#7-padded AES-128/ECB; null when the key is not 16 bytes. */
    fun aes128EcbEncrypt(data: ByteArray, key: ByteArray): ByteArray? = runCatching {
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
            .doFinal(padPkcs7(data))
    }.getOrNull()

    /** Decrypts whole 16-byte blocks without removing padding (see [unpadPkcs7]). */
    fun aes128EcbDecrypt(data: ByteArray, key: ByteArray): ByteArray? {
        if (data.isEmpty() || data.size % 16 != 0) return null
        return runCatching {
            Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES")) }
                .doFinal(data)
        }.getOrNull()
    }

    /** Null when the last byte is not a valid PKCS#7 padding of [data]. */
    fun unpadPkcs7(data: ByteArray): ByteArray? {
        val pad = data.lastOrNull()?.toInt()?.and(0xFF) ?: return null
        if (pad !in 1..16 || pad > data.size) return null
        if ((data.size - pad until data.size).any { (data[it].toInt() and 0xFF) != pad }) return null
        return data.copyOf(data.size - pad)
    }

    private fun padPkcs7(data: ByteArray): ByteArray {
        val pad = 16 - data.size % 16
        return data + ByteArray(pad) { pad.toByte() }
    }
}
