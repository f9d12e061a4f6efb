/*
 * Gathers the data a previous Flutter client left on the device (secure-storage values, the
 * FlutterSharedPreferences file and the chat_cache directory) into one FlutterLegacyData. Each
 * field whose read failed goes into an unreadable set. read and deleteLegacyData take the same
 * mutex before switching to the injected IO dispatcher, so a read never overlaps a delete.
 * hasLegacyData takes no lock and only checks whether files exist. Inside readNow each source runs
 * through guard, so a failing source gives a fallback that marks its fields unreadable instead of
 * aborting the whole read.
 */
package ru.garsario.garsario.core.storage.migration

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.di.IoDispatcher

/**
 * Читатель данных с того же устройства, которые записал прежний Flutter-клиент.
 * Сам ничего не решает — только достаёт сырьё и помечает, что не удалось прочитать.
 *
 * Проверить, были ли данные, — метод `hasLegacyData`. Убрать следы — `deleteLegacyData`.
 *
 * Чтение и удаление идут под одним мьютексом и одновременно не выполняются.
 */
@Singleton
class FlutterLegacyReader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val securePrefs: FlutterSecureStoragePrefs,
    @IoDispatcher private val io: CoroutineDispatcher,
) {
    /**
     * The lock is taken before withContext, so a second caller suspends until the first has
     * finished its IO work.
     */
    private val mutex = Mutex()

    /**
     * Основное. Всё, что получилось прочитать, а что не получилось — прямо написано,
     * чего нельзя мигрировать.
     */
    suspend fun read(): FlutterLegacyData = mutex.withLock {
        withContext(io) { readNow() }
    }

    /**
     * Есть ли хоть что-то для переноса. Дёшево: без самого чтения, только по файлам.
     * Ошибку (не вышло проверить) трактуем как «данные могут быть» — пусть миграция разбирается.
     */
    fun hasLegacyData(): Boolean = try {
        // Checks the three preference files by name instead of opening them, which keeps the check
        // cheap.
        val secureShared = File(context.dataDir, "shared_prefs")
        ALL_LEGACY_PREFS.any { prefs ->
            File(secureShared, "$prefs.xml").exists() ||
                // Префы могут остаться только в резервном файле .xml.bak.
                File(secureShared, "$prefs.xml.bak").exists()
        } || chatCacheDir().exists()
    } catch (e: Exception) {
        Log.w(TAG, "не удалось проверить наличие данных Flutter: ${e.javaClass.name}")
        // Answering true on error sends the caller on to read, where the same failure is recorded
        // field by field.
        true
    }

    /**
     * Удаляет FlutterSharedPreferences и каталог chat_cache.
     * true — только если убрано всё; иначе false.
     */
    suspend fun deleteLegacyData(): Boolean = mutex.withLock {
        withContext(io) { deleteNow() }
    }

    private fun readNow(): FlutterLegacyData {
        val unreadable = mutableSetOf<LegacyField>()

        // If the whole secure read throws, secureAll is empty, and every key below then takes the
        // missing-key branch.
        val secureAll: Map<String, SecureRead> = guard("flutter_secure_storage") {
            securePrefs.readAllForMigration(FlutterSecureStorageFormat.ALL_KEYS)
        } ?: emptyMap()

        // Ключа нет в результате — считаем его нечитаемым.
        fun secureValue(key: String, field: LegacyField): String? {
            // A missing key becomes a SecureRead with no value and reason UNREADABLE, so it goes
            // through the same failed check as a real read.
            val read = secureAll[key] ?: SecureRead(
                null,
                FlutterSecureStorageException.Reason.UNREADABLE,
            )
            // A read that did not fail but holds a null value adds nothing to unreadable.
            if (read.failed) unreadable += field
            return read.value
        }

        val accessToken = secureValue("access_token", LegacyField.ACCESS_TOKEN)
        val refreshToken = secureValue("refresh_token", LegacyField.REFRESH_TOKEN)
        // Профиль переносим, только если это JSON-объект.
        val userProfile = secureValue("user_profile", LegacyField.USER_PROFILE)
            ?.takeIf { raw ->
                isJsonObject(raw).also { ok ->
                    if (!ok) Log.w(TAG, "user_profile — не JSON-объект, не переносим")
                }
            }

        // Настройки переносим, только если значение из допустимых.
        val textScale =
            secureValue("text_scale", LegacyField.TEXT_SCALE).validated("text_scale",
                FlutterLegacyValues::textScale)
        // Every setting takes the same path: a null raw value stays null, and a value its check
        // rejects is logged and dropped without being marked unreadable.
        val weakNetMode =
            secureValue("weak_net_mode", LegacyField.WEAK_NET_MODE).validated("weak_net_mode",
                FlutterLegacyValues::weakNetMode)
        val audioRoutePref =
            secureValue("call_audio_route_pref", LegacyField.AUDIO_ROUTE_PREF).validated("call_audio_route_pref",
                FlutterLegacyValues::audioRoutePref)
        val eventBadgeDays =
            secureValue("event_badge_days", LegacyField.EVENT_BADGE_DAYS).validated("event_badge_days",
                FlutterLegacyValues::eventBadgeDays)

        // If opening or reading the preferences throws, all three preference fields become null
        // and are marked unreadable.
        val prefs = guard("FlutterSharedPreferences") {
            FlutterSharedPrefsReader(
                context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE,
                ),
            ).read()
        } ?: FlutterSharedPrefsReader.Result(
            hadSession = null,
            statusesMuted = null,
            notifPromptAtMs = null,
            unreadable = setOf(
                LegacyField.HAD_SESSION,
                LegacyField.STATUSES_MUTED,
                LegacyField.NOTIF_PROMPT_AT,
            ),
        )
        unreadable += prefs.unreadable

        // If the cache reader throws, the fallback has no pending items and hadErrors true.
        // PENDING_OUTBOX is then marked unreadable, just as when the reader reports errors itself.
        val cache = guard("chat_cache") {
            FlutterChatCacheReader(chatCacheDir()).read()
        } ?: FlutterChatCacheReader.Result(
            pending = emptyList(),
            hadErrors = true,
        )
        if (cache.hadErrors) unreadable += LegacyField.PENDING_OUTBOX

        return FlutterLegacyData(
            accessToken = accessToken,
            refreshToken = refreshToken,
            userProfileJson = userProfile,
            hadSession = prefs.hadSession,
            textScale = textScale,
            weakNetMode = weakNetMode,
            audioRoutePref = audioRoutePref,
            eventBadgeDays = eventBadgeDays,
            statusesMuted = prefs.statusesMuted,
            notifPromptAtMs = prefs.notifPromptAtMs,
            pendingOutbox = cache.pending,
            unreadable = unreadable,
        ).also { Log.i(TAG, "прочитано: $it") }
    }

    private fun deleteNow(): Boolean {
        // The boolean from deleteSharedPreferences is used as it is, and an exception counts as
        // not deleted.
        val prefsGone = try {
            context.deleteSharedPreferences("FlutterSharedPreferences")
        } catch (e: Exception) {
            Log.w(TAG, "FlutterSharedPreferences не удалился: ${e.javaClass.name}")
            false
        }

        // A directory that does not exist counts as deleted, so a repeated call still reports
        // success for the cache part.
        val cacheGone = chatCacheDir().let { dir ->
            !dir.exists() || try {
                dir.deleteRecursively()
            } catch (e: Exception) {
                Log.w(TAG, "chat_cache не удалился: ${e.javaClass.name}")
                false
            }
        }

        // The result is true only when both the preferences and the cache are gone.
        val full = prefsGone && cacheGone
        Log.i(TAG, if (full) "данные только-Flutter удалены" else "данные только-Flutter удалены не полностью")
        return full
    }

    private fun chatCacheDir(): File = File(context.filesDir, "chat_cache")

    /**
     * A null receiver returns null without logging. For example, a text_scale value that check
     * rejects logs its raw text and gives null.
     */
    private fun <T : Any> String?.validated(name: String, check: (String) -> T?): T? {
        val raw = this ?: return null
        return check(raw) ?: run {
            Log.w(TAG, "$name: «$raw» — не из допустимых, не переносим")
            null
        }
    }

    /**
     * A parse error, or valid JSON that is not an object such as an array or a number, gives
     * false.
     */
    private fun isJsonObject(raw: String): Boolean = try {
        xionJson.parseToJsonElement(raw) is JsonObject
    } catch (e: Exception) {
        false
    }

    /**
     * Один шаг основного чтения: сбой логируется и даёт null, отмена пробрасывается дальше.
     */
    private inline fun <T> guard(step: String, block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // On the JVM, kotlinx.coroutines cancellation uses this same java.util.concurrent
        // exception type. Rethrowing it here keeps coroutine cancellation from being swallowed by
        // the Throwable branch below.
        throw e
    } catch (e: Throwable) {
        // Only the exception class name is logged, not its message.
        Log.w(TAG, "$step: шаг сорвался: ${e.javaClass.name}")
        null
    }

    private companion object {
        const val TAG = "XionMigration"

        /**
         * The list includes two secure-storage file names besides the plain preferences, so secure
         * data alone also counts as legacy data.
         */
        private val ALL_LEGACY_PREFS = listOf(
            "FlutterSecureStorage",
            "FlutterSecureKeyStorage",
            "FlutterSharedPreferences",
        )
    }
}
