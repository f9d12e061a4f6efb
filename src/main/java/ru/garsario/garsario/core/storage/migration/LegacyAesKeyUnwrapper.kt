/*
 * Contract for turning a wrapped AES key and its LegacyKeyAlgorithm into a usable SecretKey.
 * FlutterMigrationModule binds it to AndroidKeystoreAesKeyUnwrapper.
 */
package ru.garsario.garsario.core.storage.migration

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

/**
 * Распаковывает обёрнутый AES-ключ старого хранилища.
 */
interface LegacyAesKeyUnwrapper {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        NoSuchPaddingException::class,
    )
    fun unwrap(wrappedKey: ByteArray, algorithm: LegacyKeyAlgorithm): javax.crypto.SecretKey
}
