package ru.garsario.garsario.core.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking as runBlockingK
import ru.garsario.garsario.core.storage.migration.FlutterSecureStorageException
import ru.garsario.garsario.core.storage.migration.FlutterSecureStoragePrefs

/**
 * Хранилище токенов и профиля пользователя.
 *
 * - Основное хранилище — Flutter-ESP ([FlutterSecureStoragePrefs]).
 * - Запасное — собственный Keystore ([OwnKeystoreStore]).
 * - Служебные флаги (`had_session` и отпечаток `retired_token_fallback137`
 *   запасной пары) лежат в FlutterSharedPreferences.
 */
@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext context: Context,
    private val secure: FlutterSecureStoragePrefs,
) : TokenStorage {

    private companion object {
        const val TAG = "XionTokens"

        // Файл со служебными флагами.
        const val FLUTTER_PREFS = "FlutterSharedPreferences"
        const val KEY_RETIRED_FALLBACK137 = "flutter.retired_token_fallback137"
        const val KEY_HAD_SESSION = "flutter.had_session"

        val ALL = listOf(
            "access_token",
            "refresh_token",
            "user_profile",
        )
    }

    private val flutterPrefs: SharedPreferences =
        context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)

    // Запасное хранилище в собственном Keystore.
    private val fallback: OwnKeystoreStore = OwnKeystoreStore(context)

    /** true — на этой установке сохранялась сессия (флаг снимается в clear). */
    override val hadSession: Boolean
        get() = try { flutterPrefs.getBoolean(KEY_HAD_SESSION, false) }
                catch (e: Exception) { false }

    // Кэш пары в памяти, заполняется при первом чтении.
    @Volatile private var accessCache: String? = null
    @Volatile private var refreshCache: String? = null

    // epoch сессии: монотонный счётчик, растёт в save и clear.
    @Volatile
    override var sessionEpoch: Long = 0L
        private set

    @Synchronized
    override fun accessToken(): String? {
        // A null cache is read again on every call, so a missing token is not cached.
        if (accessCache == null) accessCache = read("access_token")
        return accessCache
    }

    @Synchronized
    override fun refreshToken(): String? {
        if (refreshCache == null) refreshCache = read("refresh_token")
        return refreshCache
    }

    /** Безусловная запись пары; увеличивает epoch сессии. */
    @Synchronized
    override fun save(access: String, refresh: String) {
        persistPair(access, refresh)
        sessionEpoch++
    }

    /**
     * Условное сохранение пары: пишет, только если текущий [snapshot]
     * равен [expected]. Проверка и запись — под тем же монитором, что
     * read/save/clear. Epoch сессии не меняется.
     */
    @Synchronized
    override fun saveRefreshed(expected: TokenSnapshot, access: String, refresh: String): Boolean =
        if (snapshot() != expected) false else { persistPair(access, refresh); true }

    /**
     * Запись пары access/refresh:
     *  1. снимок текущих значений пары в ESP (null, если прочитать не удалось);
     *  2. запись пары в ESP (только при удачном снимке);
     *  3. при удаче — фиксация отпечатка запасной пары во флаге и снятие
     *     запасной пары;
     *  4. иначе — откат ESP к снимку, возврат прежнего флага и запись пары
     *     в запасное хранилище; если не удалось и там —
     *     [TokenPersistenceException137].
     */
    private fun persistPair(access: String, refresh: String) {
        val pairKeys = listOf(
            "access_token" to access,
            "refresh_token" to refresh,
        )
        val before: List<Pair<String, String?>>? = try {
            runBlockingK { pairKeys.map { (key, _) -> key to secure.getString(key) } }
        } catch (e: Exception) {
            null
        }
        // An unreadable flag aborts the save before anything is written, since the old value could
        // not be restored on failure.
        val previousFingerprint =
            try { flutterPrefs.getString(KEY_RETIRED_FALLBACK137, null) }
            catch (e: Exception) { throw TokenPersistenceException137() }
        val newFingerprint = fallback.fingerprint137()
        // A failed snapshot means ESP is never written, because without it a partial write could
        // not be rolled back. The pair then goes straight to the fallback store.
        val primaryWritten = before != null && writeAll(pairKeys, allowReset = false)
        when {
            // With no fallback fingerprint there is nothing to record in the flag, so the fallback
            // pair is just retired.
            primaryWritten && newFingerprint == null -> fallback.retirePair137()
            primaryWritten && newFingerprint != null && runCatching {
                flutterPrefs.edit().putString(KEY_RETIRED_FALLBACK137, newFingerprint)
                    .commit()
            }.getOrDefault(false) -> fallback.retirePair137()
            else -> {
                // writeAll stops at the first failing key, so some pair keys may already hold the
                // new values. The snapshot puts both keys back.
                before?.let { restorePrimary137(it) }
                // Reaching here with primaryWritten true means the fingerprint commit failed. The
                // flag is set back to its value from before this save, and a null value removes
                // the key.
                if (primaryWritten && newFingerprint != null) {
                    runCatching {
                        flutterPrefs.edit()
                            .also { editor ->
                                if (previousFingerprint == null)
                                    editor.remove(KEY_RETIRED_FALLBACK137)
                                else
                                    editor.putString(KEY_RETIRED_FALLBACK137,
                                            previousFingerprint)
                            }
                            .commit()
                    }
                }
                // The pair counts as saved only if one of the two stores holds it in full.
                if (!fallback.putPair137(access, refresh))
                    throw TokenPersistenceException137()
            }
        }
        // Кэш зеркалит записанное.
        accessCache = access
        refreshCache = refresh
        // had_session is set whichever store took the pair. A failed commit is ignored.
        runCatching { flutterPrefs.edit().putBoolean(KEY_HAD_SESSION, true).commit() }
    }

    /** Вернуть в ESP значения из снимка (null — удалить ключ); ошибки пропускаются. */
    private fun restorePrimary137(snapshot: List<Pair<String, String?>>) {
        runBlockingK {
            for ((key, value) in snapshot) {
                try {
                    if (value == null) secure.remove(key) else secure.putString(key, value)
                } catch (e: Exception) {
                }
            }
        }
    }

    @Synchronized
    override fun cachedUserJson(): String? = read("user_profile")

    @Synchronized
    override fun saveUserJson(json: String) {
        // Если ESP не приняло запись — кладём в запасное хранилище.
        if (!writeAll(listOf("user_profile" to json), false)) fallback.put(
            "user_profile",
            json,
        )
    }

    @Synchronized
    override fun clear() {
        // The epoch grows before any erasing, so anything holding the old epoch sees the change
        // even if erasing fails.
        sessionEpoch++
        accessCache = null
        refreshCache = null
        // Стираем все ключи в ESP, ошибки отдельных ключей только логируем.
        runBlockingK {
            for (key in ALL) {
                // Only FlutterSecureStorageException is caught, so each key's failure is logged
                // and the other keys are still removed.
                try { secure.remove(key) } catch (e: FlutterSecureStorageException) {
                    Log.w(TAG, "не удалось стереть запись: ${e.reason}")
                }
            }
        }
        fallback.clear()
        flutterPrefs.edit().putBoolean(KEY_HAD_SESSION, false).commit()
    }

    /**
     * Прочитать [key]. Для пары: если отпечаток запасной пары не совпадает
     * с флагом и запасное хранилище авторитетно — читаем оттуда. Иначе ESP,
     * а при пустом результате — запасное хранилище (кроме случая, когда
     * отпечаток совпал с флагом).
     */
    private fun read(key: String): String? {
        val isPairKey = key == "access_token" ||
            key == "refresh_token"
        // True only when the fallback pair's fingerprint equals the one recorded when it was
        // retired, which marks that pair as stale.
        val flagSynced = isPairKey &&
            fallback.fingerprint137()?.let {
                flutterPrefs.getString(KEY_RETIRED_FALLBACK137, null) == it
            } == true
        // A fallback pair that is authoritative and not yet marked retired takes priority over
        // ESP.
        if (isPairKey && !flagSynced && fallback.authoritativePair137()) {
            return fallback.get(key)
        }
        val primary = try { runBlockingK { secure.getString(key) } } catch (e: FlutterSecureStorageException) {
            Log.w(TAG, "запись не прочиталась: ${e.reason}"); null
        }
        return if (primary != null) primary else {
            // A retired fallback pair is never returned, even when ESP is empty.
            if (flagSynced) null else fallback.get(key)
        }
    }

    /** Попытка записи группы в ESP; при отказе и [allowReset] — второй заход после сброса ESP. */
    private fun writeAll(values: List<Pair<String, String>>, allowReset: Boolean = true): Boolean =
        runBlockingK {
            /** Одна попытка записи группы в ESP. */
            suspend fun attempt(pairs: List<Pair<String, String>>): Boolean = try {
                pairs.forEach { (key, value) -> secure.putString(key, value) }
                true
            } catch (e: FlutterSecureStorageException) {
                Log.w(TAG, "запись не легла: ${e.reason}")
                false
            }
            when {
                attempt(values) -> true
                !allowReset -> false
                !secure.resetUnreadableEsp() -> false
                else -> attempt(values)
            }
        }
}
