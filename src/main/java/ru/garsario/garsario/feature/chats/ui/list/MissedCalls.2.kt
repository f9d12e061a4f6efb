package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage

/**
 * Счётчик пропущенных звонков списка чатов: запрос идёт только для актуальной сессии [epoch],
 * а результат публикуется, лишь если за время запроса сессия не сменилась и токен ещё есть.
 * Ошибки запроса и разбора молча игнорируются.
 */
internal suspend fun fetchMissed084(
    api: MissedCallsApi,
    tokens: TokenStorage,
    epoch: Long,
    publish: (Int) -> Unit,
) {
    fun current(): Boolean = tokens.sessionEpoch == epoch && tokens.accessToken() != null

    if (!synchronized(tokens) { current() }) return
    try {
        val response = api.missed(RequestSessionEpoch(epoch))
        val unseen = parseMissedUnseen(response)
        // Recheck after the suspending call. If the session changed during the request, the stale
        // count is dropped.
        synchronized(tokens) {
            if (current()) publish(unseen)
        }
    } catch (cancel: CancellationException) {
        // Rethrow cancellation so the coroutine stops; the generic catch below would otherwise
        // swallow it.
        throw cancel
    } catch (e: Exception) {
    }
}

internal fun parseMissedUnseen(j: JsonObject): Int {
    val primitive = j["missedUnseen"] as? JsonPrimitive ?: return 0
    // Fractions truncate and negatives clamp: 2.7 gives 2 and -1 gives 0. An absent, null or
    // non-numeric value gives 0.
    return (primitive.intOrNull ?: primitive.doubleOrNull?.toInt() ?: 0).coerceAtLeast(0)
}

internal fun isCallRecord(data: JsonElement?): Boolean =
    ((data as? JsonObject)?.get("type") as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content == "call"
