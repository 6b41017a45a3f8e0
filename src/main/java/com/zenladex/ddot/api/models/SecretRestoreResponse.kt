/*
 * Restore reply holding the same secret fields as the backup request, but with no profile id.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so callers must check each one before use.
 */
data class SecretRestoreResponse(
    @SerializedName("encrypted_secret") val encryptedSecret: String? = null,
    @SerializedName("dek_encrypted") val dekEncrypted: String? = null,
    @SerializedName("secret_type") val secretType: String? = null,
    @SerializedName("kms_key_id") val kmsKeyId: String? = null,
    @SerializedName("key_version") val keyVersion: Int? = null,
)
