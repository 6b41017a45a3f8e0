package com.zenladex.ddot

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the D3 password for local storage and for the backend's secret backup with AES-GCM.
 * The key is made once and kept in the app's private no-backup storage, so only this install can
 * read what it wrote. Output is Base64 of the 12-byte IV followed by the ciphertext and tag.
 */
class D3SecretCrypto private constructor(context: Context) {
    private val keyFile = File(context.applicationContext.noBackupFilesDir, KEY_FILE_NAME)
    private val key: SecretKey by lazy { loadOrCreateKey() }

    fun encryptToBase64(plaintext: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null when the text is not Base64, too short, or fails authentication under this key. */
    fun decryptFromBase64(encoded: String): String? = runCatching {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()

    @Synchronized
    private fun loadOrCreateKey(): SecretKey {
        keyFile.takeIf { it.length() == KEY_BYTES.toLong() }?.let { return SecretKeySpec(it.readBytes(), "AES") }
        val created = KeyGenerator.getInstance("AES").apply { init(KEY_BYTES * 8) }.generateKey()
        keyFile.parentFile?.mkdirs()
        keyFile.writeBytes(created.encoded)
        return created
    }

    companion object {
        private const val KEY_FILE_NAME = "d3_secret.key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_BYTES = 32
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        @Volatile
        private var instance: D3SecretCrypto? = null

        fun get(context: Context): D3SecretCrypto =
            instance ?: synchronized(this) {
                instance ?: D3SecretCrypto(context).also { instance = it }
            }
    }
}
