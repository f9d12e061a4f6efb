/*
 * Recovers the AES key of the legacy store by unwrapping its RSA-wrapped bytes with a private key
 * held in Android Keystore. unwrap derives the alias from the package name, loads the key, and
 * picks a cipher and optional OAEP parameters from the LegacyKeyAlgorithm value. It then unwraps
 * in UNWRAP_MODE to an AES SecretKey. Keystore, provider and padding failures surface as the
 * declared checked exceptions.
 */
package ru.garsario.garsario.core.storage.migration

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.inject.Inject

/**
 * Разворачивание AES-ключа legacy-хранилища через Android Keystore
 * (см. [LegacyKeyAlgorithm]).
 *
 * Приватный RSA-ключ не покидает Keystore. Алиас ключа вычисляется из имени пакета
 * приложения через [LegacyKeyAlgorithm.keyAlias].
 */
class AndroidKeystoreAesKeyUnwrapper @Inject constructor(
    @ApplicationContext private val context: Context,
) : LegacyAesKeyUnwrapper {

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
    override fun unwrap(wrappedKey: ByteArray, algorithm: LegacyKeyAlgorithm): SecretKey {
        val alias = algorithm.keyAlias(context.packageName)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias gives null, and a key that is not a PrivateKey also becomes null through
        // as?, so both cases end in UnrecoverableKeyException.
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw UnrecoverableKeyException("нет RSA-ключа плагина в Keystore")
        // Stays null for PKCS#1, where init then uses the cipher's own defaults.
        var spec: AlgorithmParameterSpec? = null
        // The when has no else branch, so a new LegacyKeyAlgorithm value will not compile until it
        // gets a branch here.
        val cipher = when (algorithm) {
            LegacyKeyAlgorithm.RSA_ECB_PKCS1 ->
                Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround")
            LegacyKeyAlgorithm.RSA_ECB_OAEP_SHA256 ->
                Cipher.getInstance("RSA/ECB/OAEPPadding", "AndroidKeyStoreBCWorkaround").also {
                    // OAEP: основной дайджест SHA-256, MGF1 на SHA-1.
                    spec = OAEPParameterSpec(
                        "SHA-256",
                        "MGF1",
                        MGF1ParameterSpec.SHA1,
                        PSource.PSpecified.DEFAULT,
                    )
                }
        }
        cipher.init(Cipher.UNWRAP_MODE, privateKey, spec)
        // Cipher.SECRET_KEY makes unwrap return a SecretKey, so the cast holds; a wrong private
        // key or mismatched padding fails inside unwrap instead.
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY) as SecretKey
    }
}
