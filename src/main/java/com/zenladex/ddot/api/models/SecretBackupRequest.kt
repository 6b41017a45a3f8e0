/*
 * Carries a profile's encrypted secret for backup, with JSON keys mapped to snake_case by Gson
 * annotations.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * The wrapped key, key id and version default to null, so a caller may send only the encrypted
 * secret.
 */
data class SecretBackupRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("secret_type") val secretType: String,
    @SerializedName("encrypted_secret") val encryptedSecret: String,
    @SerializedName("dek_encrypted") val dekEncrypted: String? = null,
    @SerializedName("kms_key_id") val kmsKeyId: String? = null,
    @SerializedName("key_version") val keyVersion: Int? = null,
)
