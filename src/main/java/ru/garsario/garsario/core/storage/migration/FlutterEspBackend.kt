package ru.garsario.garsario.core.storage.migration

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/** Доступ к старому хранилищу Flutter-стороны. */
interface FlutterEspBackend {
    /** Есть ли мастер-ключ старого Flutter-хранилища. */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * This is checked separately from open(), so a missing key can be told apart from an open that
     * fails. Keystore access may throw.
     */
    fun hasMasterKey(): Boolean

    /** Открывает хранилище; бросает при недоступном Keystore или повреждённом файле. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun open(): FlutterEsp
}
