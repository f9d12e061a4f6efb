/*
 * Maps each stored algorithm name to its aesKeyPref string, the IV length that prefixes each
 * value, and the JCA transformation; LegacyValueCipher reads ivSize and parameterSpec to split and
 * decrypt a value.
 */
package ru.garsario.garsario.core.storage.migration

import java.security.spec.AlgorithmParameterSpec
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

/**
 * Алгоритм шифрования значений flutter_secure_storage.
 */
internal enum class LegacyStorageAlgorithm(
    val storedName: String,
    val aesKeyPref: String,
    val ivSize: Int,
    val transformation: String,
) {
    /**
     * In JCA, PKCS5Padding pads AES's 16-byte blocks the same way PKCS7 does.
     */
    AES_CBC_PKCS7(
        storedName = "AES_CBC_PKCS7Padding",
        aesKeyPref = "VGhuxyIjpuW0bJBxx9X0NYGxwaLiQYOkY5HmHRLotC5kODchZGHYLdEXZLdW",
        ivSize = 16,
        transformation = "AES/CBC/PKCS5Padding",
    ),

    AES_GCM_NO_PADDING(
        storedName = "AES_GCM_NoPadding",
        aesKeyPref = "VGhjibCjjrA9gGTuh6F6CQAoxhoFUNHlH1HqGSReyL3yVGjbZQVEWlAXWKsI",
        ivSize = 12,
        transformation = "AES/GCM/NoPadding",
    ),
    ;

    fun parameterSpec(iv: ByteArray): AlgorithmParameterSpec =
        when (this) {
            AES_CBC_PKCS7 -> IvParameterSpec(iv)
            // 128 is the tag length in bits, so the last 16 ciphertext bytes are the
            // authentication tag.
            AES_GCM_NO_PADDING -> GCMParameterSpec(128, iv)
        }

    companion object {
        /**
         * Returns null for any unknown name; it does not fall back to DEFAULT.
         */
        fun fromStored(name: String): LegacyStorageAlgorithm? = entries.firstOrNull { it.storedName == name }

        val DEFAULT = AES_CBC_PKCS7
    }
}
