package ru.garsario.garsario.core.api

import android.util.Log
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Обновитель токенов с сериализацией: синглтон, внутренняя блокировка, отдельный «голый»
 * [OkHttpClient] для refresh-вызова, повторная проверка epoch/снимка сессии под локом.
 */
@Singleton
class TokenRefresher @Inject constructor(
    private val tokens: TokenStorage,
    private val session: SessionEvents,
    @Named(BARE_CLIENT) private val bare: OkHttpClient,
    @Named(API_PREFIX) private val apiPrefix: String,
) {

    /**
     * One lock serialises every refresh, so parallel 401s with the same snapshot make one network
     * exchange and the rest reuse its result.
     */
    private val lock = Any()

    /** Пара (отправленный снимок, момент в мс) — короткая память на провал. */
    private var lastFailure: Pair<TokenSnapshot, Long>? = null

    /**
     * Вызывается после 401: обновляет токены, если этого ещё не сделал другой вызов.
     * Возвращает снимок для повтора запроса или null, если повторять нечем.
     */
    fun refreshAfter401(sentToken: TokenSnapshot): TokenSnapshot? = synchronized(lock) {
        // Read inside the lock, so it already reflects a refresh finished by an earlier holder.
        val current = tokens.snapshot()

        // Epoch другой — сессию сменили между отправкой запроса и входом в лок.
        if (current.epoch != sentToken.epoch) return null

        // Токены уже обновлены другим вызовом — повтор с текущими.
        if (current.access != null && current != sentToken) return current

        // Память на провал: недавний неудачный refresh того же снимка не повторяем.
        lastFailure?.let { (awaited, at) ->
            if (awaited == sentToken && now() - at < FAILURE_MEMO_MS) return null
        }

        if (doRefresh(current)) {
            lastFailure = null
            val fresh = tokens.snapshot()
            // Storage may be cleared or moved to another epoch after the save; only a same-epoch
            // snapshot with an access token is worth retrying.
            return fresh.takeIf { it.epoch == sentToken.epoch && it.access != null }
        }
        // Keyed by the sent snapshot: a failure at 1000 ms makes callers with that snapshot get
        // null without a request until 4000 ms.
        lastFailure = sentToken to now()
        return null
    }

    /** Явный refresh текущей пары токенов на IO-диспетчере. */
    suspend fun forceRefresh(): Boolean = withContext(Dispatchers.IO) {
        // Skips the epoch and already-refreshed checks of refreshAfter401 and refreshes whatever
        // is stored now.
        synchronized(lock) { doRefresh(tokens.snapshot()) }
    }

    /**
     * Один refresh-обмен; вызывать только под [lock].
     * true — токены под [captured] успешно заменены. false — иначе; сессия сбрасывается,
     * только когда refresh отверг сервер (401/403) под тем же снимком.
     */
    private fun doRefresh(captured: TokenSnapshot): Boolean {
        val refresh = captured.refresh
        // Nothing to exchange; the session is left as it is and nothing is reported.
        if (refresh.isNullOrEmpty()) return false

        val body = buildJsonObject { put("refreshToken", refresh) }.toString()
        val request = Request.Builder()
            .url("$apiPrefix/auth/refresh")
            .post(body.toRequestBody(JSON_MEDIA))
            .build()

        try {
            // Blocking call made while holding [lock]; other callers wait for the whole round
            // trip.
            bare.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A body that is not a JSON object throws and reaches the catch below, so the
                    // session is kept.
                    val json = xionJson.parseToJsonElement(response.body.string()).jsonObject
                    val newAccess = json.string("accessToken")
                    val newRefresh = json.string("refreshToken")
                    if (newAccess.isNullOrEmpty() || newRefresh.isNullOrEmpty()) {
                        Log.w(TAG, "refresh: в ответе нет пары токенов")
                        return false
                    }
                    // Запись и уведомление — под synchronized(tokens). saveRefreshed вернёт false,
                    // если хранилище ушло дальше снимка; тогда событие не шлём.
                    synchronized(tokens) {
                        val committed = tokens.saveRefreshed(captured, newAccess, newRefresh)
                        if (committed) {
                            // A failing listener does not undo the saved pair or change the
                            // result.
                            runCatching { session.notifyRefreshConfirmed077(captured, tokens.snapshot()) }
                        }
                        return committed
                    }
                }
                if (response.code == 401 || response.code == 403) {
                    // Сервер отверг refresh — сессию закрываем (блокировка/удаление аккаунта или истечение).
                    val serverBody = runCatching { response.body.string() }.getOrNull()
                    // clearRejected чистит, только если хранилище всё ещё под [captured] — новую сессию не снесёт.
                    val cleared = tokens.clearRejected(captured) ?: return false
                    val accountEnd = AccountBlockRules.classify(response.code, serverBody)
                    if (accountEnd == SessionEnd.Banned || accountEnd == SessionEnd.Deleted) {
                        Log.i(TAG, "refresh: аккаунт ${accountEnd.name} — сессия закрыта")
                        session.notifyAccountEnded(accountEnd, serverBody?.let(ApiErrors::serverMessage), cleared, captured)
                    } else {
                        Log.i(TAG, "refresh отвергнут сервером (${response.code}) — сессия истекла")
                        session.notifyExpired(cleared)
                    }
                    return false
                }
                // Прочие коды (5xx и т.п.) — не повод разлогинивать: refresh-токен держим для повтора.
                Log.w(
                    TAG,
                    "refresh: сервер ответил ${response.code}, сессию сохраняем",
                )
                // Refresh token stays stored, so a later 401 can try again once the failure memo
                // expires.
                return false
            }
        } catch (e: Exception) {
            // Сетевой сбой или ошибка разбора — сессию сохраняем.
            Log.w(TAG, "refresh: ${e.javaClass.simpleName}, сессию сохраняем")
            return false
        }
    }

    /** Монотонные миллисекунды для памяти на провал. */
    private fun now(): Long = System.nanoTime() / 1_000_000L

    /**
     * Only JSON strings count; a number, boolean or null under the key gives null and is treated
     * as a missing token.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        private const val TAG = "XionAuth"

        /** Сколько помнить неудачный refresh. */
        private const val FAILURE_MEMO_MS = 3_000L

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Имя квалификатора клиента без перехватчиков. */
        const val BARE_CLIENT = "bare"

        /** Имя квалификатора префикса пути API. */
        const val API_PREFIX = "apiPrefix"
    }
}
