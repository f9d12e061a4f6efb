/*
 * Registers a security provider named AndroidKeyStore, so that
 * KeyStore.getInstance("AndroidKeyStore") and an AES KeyGenerator from that provider return
 * working objects under Robolectric. Store and AesGenerator share one static map. A key generated
 * with a KeyGenParameterSpec is filed under the spec's alias, and the store returns it by that
 * alias. Keys are plain SecretKeySpec bytes, so any JDK cipher can use them directly.
 */
package ru.garsario.garsario.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: the `AndroidKeyStore`
 * key store and its AES key generator, keys kept in memory for the test JVM. Cipher work runs in the
 * JDK's own provider on the plain keys handed out here.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in for the device key store") {
    init {
        // Provider entries map a service type and algorithm to a class name. The framework creates
        // these classes by reflection, which is why they are nested classes with no-argument
        // constructors rather than inner classes.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. An unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation time is stored: a present alias reports the current time on every call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        /**
         * The certificate chain and password are ignored. Only the key is stored, replacing any
         * earlier key under that alias.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Enumerates a copy of the aliases, so later changes to the map do not affect an
         * enumeration already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store and load do nothing, so KeyStore.load(null) never resets the map. Keys persist
         * across KeyStore instances until the JVM ends.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        /**
         * A generator initialised without a key size produces 256-bit keys.
         */
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { this.random = it }
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any other parameter type fails here with ClassCastException.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            // A non-positive key size in the spec keeps the current size.
            if (spec.keySize > 0) bits = spec.keySize
            engineInit(random)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // bits / 8 random bytes. For example, 256 bits gives a 32-byte AES key.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            // Stored only when a spec supplied an alias. The alias stays set, so each later key
            // from the same generator replaces the entry under that alias.
            alias?.let { keys[it] = key }
            return key
        }
    }

    companion object {
        /**
         * Static, so it is shared by every Store and generator instance in the test JVM. No code
         * here ever empties it.
         */
        private val keys = ConcurrentHashMap<String, Key>()

        /** Adds the provider once, after the JDK's own, so only lookups by its name reach it. */
        fun install() {
            // The null check prevents adding a second copy when several sessions or tests call
            // install().
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
