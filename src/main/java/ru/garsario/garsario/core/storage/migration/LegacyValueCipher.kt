/*
 * Decrypts one legacy value with an already loaded key: decrypt Base64-decodes the string,
 * decryptBytes takes ivSize leading bytes as the IV and decrypts the rest with the algorithm's
 * transformation and spec, and decrypt reads the plaintext as UTF-8.
 */
package ru.garsario.garsario.core.storage.migration

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey

/**
 * Расшифровка одного значения уже готовым [SecretKey].
 */
internal object LegacyValueCipher {

    /**
     * Значение хранится как Base64(iv + ciphertext).
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(
        rawValue: String,
        key: SecretKey,
        algorithm: LegacyStorageAlgorithm,
    ): String = decryptBytes(Base64.decode(rawValue, Base64.DEFAULT), key, algorithm).toString(Charsets.UTF_8)

    @Throws(GeneralSecurityException::class)
    fun decryptBytes(
        data: ByteArray,
        key: SecretKey,
        algorithm: LegacyStorageAlgorithm,
    ): ByteArray {
        // Input of exactly ivSize bytes passes and leaves an empty ciphertext.
        if (data.size < algorithm.ivSize) {
            throw GeneralSecurityException("значение короче вектора инициализации")
        }
        // For CBC with 48 bytes, bytes 0–15 become the IV and bytes 16–47 the ciphertext.
        val iv = data.copyOfRange(0, algorithm.ivSize)
        val cipherText = data.copyOfRange(algorithm.ivSize, data.size)

        // A new Cipher on each call, so calls share no cipher state.
        val cipher = Cipher.getInstance(algorithm.transformation)
        cipher.init(Cipher.DECRYPT_MODE, key, algorithm.parameterSpec(iv))
        // Bad padding or a failed GCM tag check throws a GeneralSecurityException subtype.
        return cipher.doFinal(cipherText)
    }
}
