package ru.garsario.garsario.core.storage.migration

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.GeneralSecurityException
import javax.crypto.SecretKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.di.IoDispatcher

/**
 * Чтение и запись данных flutter_secure_storage.
 *
 * В одном файле `FlutterSecureStorage` лежат записи двух видов:
 * старый формат (значения под AES-ключом из `FlutterSecureKeyStorage`)
 * и EncryptedSharedPreferences (ESP). Чтение идёт сначала из старого
 * формата и лишь при промахе — из ESP.
 */
@Singleton
class FlutterSecureStoragePrefs
    @Inject
    constructor(
        @param:ApplicationContext private val context: Context,
        private val backend: FlutterEspBackend,
        private val keyUnwrapper: LegacyAesKeyUnwrapper,
        @IoDispatcher private val io: CoroutineDispatcher,
    ) {
        // Set only under lock. It stays null until an open succeeds, so a failed open is retried
        // on the next call.
        @Volatile
        private var esp: FlutterEsp? = null

        @Volatile
        private var legacyCipher: LegacyCipher? = null

        private val lock = Any()

        /**
         * Открыть ESP для записи. `false` — ESP не открылся.
         */
        suspend fun open(): Boolean =
            withContext(io) {
                // Failure is reported as false, not thrown. The cause is only logged.
                synchronized(lock) {
                    try {
                        openEspForWrite()
                        true
                    } catch (e: FlutterSecureStorageException) {
                        Log.w(TAG, "ESP не открылся: ${e.message} (${e.cause?.javaClass?.name})")
                        false
                    }
                }
            }

        /**
         * Значение или `null`, если его там нет.
         *
         * @throws FlutterSecureStorageException если значение есть,
         *   а прочитать его не получилось.
         */
        suspend fun getString(name: String): String? =
            withContext(io) {
                synchronized(lock) {
                    // Each call gets a fresh batch, so a failure from an earlier call is never
                    // reused here.
                    val read = readLocked(name, ReadBatch())
                    read.failure?.let {
                        throw FlutterSecureStorageException(
                            it,
                            "«$name» есть, но не прочитался",
                        )
                    }
                    read.value
                }
            }

        /**
         * Записать значение в ESP.
         *
         * После записи удаляет копию старого формата с тем же ключом.
         *
         * Запись синхронизирована через [lock], чтобы исключить
         * параллельные операции SharedPreferences в одном процессе.
         */
        suspend fun putString(name: String, value: String) =
            withContext(io) {
                synchronized(lock) {
                    val key = FlutterSecureStorageFormat.fullKey(name)
                    val esp = openEspForWrite()
                    try {
                        esp.putString(key, value)
                    } catch (e: Exception) {
                        throw FlutterSecureStorageException(
                            FlutterSecureStorageException.Reason.WRITE_FAILED,
                            "«$name» не записался",
                            e,
                        )
                    }
                    // Reads prefer the old-format copy, so a leftover copy under the same key
                    // would hide the new ESP value. If that copy cannot be deleted, this throws
                    // WRITE_FAILED even though the ESP write has already succeeded.
                    removeLegacyCopy(name, key)
                }
            }

        /**
         * Удаляет ключ по имени.
         *
         * Чистит обе формы записи:
         * - копию старого формата;
         * - запись в ESP.
         */
        suspend fun remove(name: String) =
            withContext(io) {
                synchronized(lock) {
                    val key = FlutterSecureStorageFormat.fullKey(name)
                    // The old-format copy is removed first. If ESP then fails to open, the
                    // exception propagates after that removal has already taken effect.
                    removeLegacyCopy(name, key)
                    // null means there are no ESP keysets, so nothing is stored in ESP under this
                    // key.
                    openEspForRead()?.let {
                        try {
                            it.remove(key)
                        } catch (e: Exception) {
                            throw FlutterSecureStorageException(
                                FlutterSecureStorageException.Reason.WRITE_FAILED,
                                "«$name» не удалился",
                                e,
                            )
                        }
                    }
                }
            }

        /**
         * Если ESP не открывается, удаляет из файла все записи, кроме
         * записей старого формата и кодов алгоритмов.
         *
         * `true` — сброс выполнен и записан на диск; `false` — ESP
         * открыт или открылся, либо запись на диск не удалась.
         */
        suspend fun resetUnreadableEsp(): Boolean =
            withContext(io) {
                synchronized(lock) {
                    // ESP is already open in this process, so there is nothing to reset and the
                    // file is left untouched.
                    if (esp != null) return@withContext false
                    try {
                        // A successful open is cached, so later calls reuse it and the file is not
                        // pruned.
                        esp = backend.open()
                        Log.i(TAG, "ESP открылся — сбрасывать нечего")
                        false
                    } catch (preFlight: Exception) {
                        Log.w(
                            TAG,
                            "ESP не открылся (${preFlight.javaClass.name}) — сбрасываем его часть файла",
                        )
                        val file = storagePrefs()
                        val pruned = file.edit()
                        var wiped = 0
                        for (name in file.all.keys) {
                            // Only keys with the old-format prefix and the two algorithm codes
                            // survive. Both ESP keysets go too, so afterwards hasEspKeysets() is
                            // false and reads treat ESP as absent.
                            if (!isLegacyFormatKey(name)) {
                                pruned.remove(name)
                                wiped++
                            }
                        }
                        // commit() writes synchronously and its result is the method's result.
                        val committed = pruned.commit()
                        Log.i(TAG, "сброс ESP: убрано записей $wiped, на диск ${if (committed) "легло" else "НЕ легло"}")
                        committed
                    }
                }
            }

        /**
         * Значения по именам одной пачкой под одним локом.
         *
         * Ключ старого шифра и открытие ESP пробуются не больше одного
         * раза на пачку. Для каждого значения сохраняется причина отказа:
         * «нет данных» и «данные есть, но не открываются» различаются.
         */
        internal fun readAllForMigration(names: Collection<String>): Map<String, SecureRead> =
            synchronized(lock) {
                val batch = ReadBatch()
                // One batch is shared by all names: the old-format key and the ESP open are each
                // tried at most once.
                names.associateWith { readLocked(it, batch) }
            }

        private fun storagePrefs(): SharedPreferences =
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

        private fun readLocked(name: String, batch: ReadBatch): SecureRead {
            val fullKey = FlutterSecureStorageFormat.fullKey(name)
            // Значение старого формата было, но не прочиталось.
            var mixin: Boolean = false
            val legacy: String? = try {
                storagePrefs().getString(fullKey, null)
            } catch (e: ClassCastException) {
                Log.w(TAG, "$name: в старом формате не строка")
                // A non-string under the key counts as present but unreadable, just like a failed
                // decryption.
                mixin = true
                null
            }
            if (legacy != null) {
                // An old-format value that decrypts wins over ESP. ESP is consulted only when the
                // old format misses or fails.
                decryptLegacy(name, legacy, batch)?.let { return SecureRead(it, null) }
                mixin = true
            }
            // ESP уже не открылся в этой пачке — повторно не пробуем.
            batch.espFailure
                    ?.let { return SecureRead(null, it.reason) }
            val esp =
                try {
                    openEspForRead()
                } catch (e: FlutterSecureStorageException) {
                    // Remembered so the remaining names in this batch skip the open and get the
                    // same reason.
                    batch.espFailure = e
                    Log.w(TAG, "ESP не открылся: ${e.message} (${e.cause?.javaClass?.name})")
                    return SecureRead(null, e.reason)
                }
            if (esp == null) {
                val reason =
                    if (mixin) FlutterSecureStorageException.Reason.UNREADABLE else null
                return SecureRead(null, reason)
            }
            return try {
                val value = esp.getString(fullKey)
                if (value != null && mixin) {
                    Log.i(TAG, "$name: старый формат не прочитался, взяли ESP")
                }
                // The old-format value was there but failed to decrypt, and ESP has nothing under
                // the key. That is reported as UNREADABLE rather than absent, so the caller can
                // tell "never stored" from "stored but lost".
                SecureRead(value, if (value == null && mixin) UNREADABLE else null)
            } catch (e: Exception) {
                Log.w(TAG, "$name: ESP-запись не расшифровалась: ${e.javaClass.name}: ${e.message}")
                SecureRead(null, UNREADABLE)
            }
        }

        /**
         * ESP для чтения; `null`, если наборов ключей ESP в файле нет.
         *
         * @throws FlutterSecureStorageException с [FlutterSecureStorageException.Reason.ESP_UNAVAILABLE],
         *   если Keystore не ответил, мастер-ключа нет или ESP не открылся.
         */
        private fun openEspForRead(): FlutterEsp? {
            esp?.let { return it }
            // Without both keysets, ESP is treated as absent, so the read path returns null
            // instead of calling backend.open().
            if (!hasEspKeysets()) return null
            val hasKey: Boolean =
                try {
                    backend.hasMasterKey()
                } catch (e: Exception) {
                    throw FlutterSecureStorageException(
                        FlutterSecureStorageException.Reason.ESP_UNAVAILABLE,
                        "Keystore не ответил",
                        e,
                    )
                }
            // The keysets exist but the master key does not. This is raised as ESP_UNAVAILABLE so
            // it is not mistaken for a missing value.
            if (!hasKey) {
                throw FlutterSecureStorageException(
                    FlutterSecureStorageException.Reason.ESP_UNAVAILABLE,
                    "наборы ключей ESP есть, а мастер-ключа в Keystore нет",
                )
            }
            return openEspForWrite()
        }

        /**
         * Открываем ESP для записи
         *
         * @throws FlutterSecureStorageException если проваливается.
         */
        private fun openEspForWrite(): FlutterEsp {
            esp?.let { return it }
            val opened =
                try {
                    backend.open()
                } catch (e: Exception) {
                    throw FlutterSecureStorageException(
                        FlutterSecureStorageException.Reason.ESP_UNAVAILABLE,
                        "ESP не открылся",
                        e,
                    )
                }
            esp = opened
            return opened
        }

        private fun hasEspKeysets(): Boolean {
            val prefs = storagePrefs()
            return prefs.contains(KEK_KEYSET) && prefs.contains(DEK_KEYSET)
        }

        private fun removeLegacyCopy(name: String, fullKey: String) {
            val prefs = storagePrefs()
            // The contains() check skips a commit when there is nothing to delete. A false
            // commit() means the file on disk still holds the copy.
            if (prefs.contains(fullKey) && !prefs.edit().remove(fullKey).commit()) {
                throw FlutterSecureStorageException(
                    FlutterSecureStorageException.Reason.WRITE_FAILED,
                    "старая копия «$name» не удалилась",
                )
            }
        }

        private fun decryptLegacy(name: String, raw: String, batch: ReadBatch): String? {
            // Once the key has failed in this batch, every later old-format value returns null and
            // is counted as present but unreadable.
            if (batch.legacyKeyFailed) return null
            val cipher =
                legacyCipher ?: try {
                    resolveLegacyCipher().also { legacyCipher = it }
                } catch (e: Exception) {
                    // Ключ один на всю пачку: если он не получен,
                    // остальные значения не пробуем.
                    batch.legacyKeyFailed = true
                    Log.w(TAG, "ключ старого шифра не получен: ${e.javaClass.name}: ${e.message}")
                    return null
                }
            return try {
                LegacyValueCipher.decrypt(raw, cipher.key, cipher.algorithm)
            } catch (e: Exception) {
                Log.w(TAG, "$name: старый формат не расшифровался: ${e.javaClass.name}: ${e.message}")
                null
            }
        }

        /** Ключ и алгоритм, которыми зашифрованы значения старого формата. */
        private fun resolveLegacyCipher(): LegacyCipher {
            val prefs = storagePrefs()
            val algoKey = prefs.getString(KEY_ALGO_KEY, null)
            val algoStorage = prefs.getString(KEY_ALGO_STORAGE, null)

            // Кода алгоритма нет — берём значение по умолчанию.
            val keyAlgorithm =
                algoKey?.let {
                    LegacyKeyAlgorithm.fromStored(it)
                        ?: throw GeneralSecurityException("неизвестный алгоритм ключа: $it")
                }
                    ?: LegacyKeyAlgorithm.DEFAULT

            val storageAlgorithm =
                algoStorage?.let {
                    LegacyStorageAlgorithm.fromStored(it)
                        ?: throw GeneralSecurityException("неизвестный алгоритм шифра: $it")
                }
                    ?: LegacyStorageAlgorithm.DEFAULT

            val appCtx = context
            // The AES key is stored as Base64 in a separate file, under the pref name that belongs
            // to the storage algorithm.
            val pendingKey =
                appCtx
                    .getSharedPreferences(LEGACY_KEY_FILE, Context.MODE_PRIVATE)
                    .getString(storageAlgorithm.aesKeyPref, null)
                    ?: throw GeneralSecurityException("нет AES-ключа старого шифра")

            val unwrapped =
                keyUnwrapper.unwrap(
                    Base64.decode(pendingKey, Base64.DEFAULT),
                    keyAlgorithm,
                )
            return LegacyCipher(unwrapped, storageAlgorithm)
        }

        /** Записи старого формата и коды алгоритмов; при сбросе ESP остаются. */
        private fun isLegacyFormatKey(key: String): Boolean =
            key.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_") ||
                key == KEY_ALGO_KEY ||
                key == KEY_ALGO_STORAGE

        /** Состояние одной пачки чтений: что уже отказало. */
        private class ReadBatch {
            var espFailure: FlutterSecureStorageException? = null
            var legacyKeyFailed: Boolean = false
        }

        private class LegacyCipher(
            val key: SecretKey,
            val algorithm: LegacyStorageAlgorithm,
        )

        companion object {
            private const val TAG = "XionMigration"

            /** Файл, в который писал `FlutterSecureStorage`. */
            private const val FILE = "FlutterSecureStorage"

            /** Файл с AES-ключом старого шифра. */
            private const val LEGACY_KEY_FILE = "FlutterSecureKeyStorage"

            private const val KEY_ALGO_KEY = "FlutterSecureSAlgorithmKey"
            private const val KEY_ALGO_STORAGE = "FlutterSecureSAlgorithmStorage"

            private const val KEK_KEYSET = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
            private const val DEK_KEYSET =
                "__androidx_security_crypto_encrypted_prefs_value_keyset__"

            private val UNREADABLE = FlutterSecureStorageException.Reason.UNREADABLE

            const val ACCESS_TOKEN = "access_token"
            const val REFRESH_TOKEN = "refresh_token"
            const val USER_PROFILE = "user_profile"
        }
    }
