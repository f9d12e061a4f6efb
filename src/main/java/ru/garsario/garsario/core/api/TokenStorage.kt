package ru.garsario.garsario.core.api

import java.util.concurrent.CancellationException

/** Хранилище пары токенов и кеша пользователя. */
interface TokenStorage {
    fun accessToken(): String?

    fun refreshToken(): String?

    /** Эпоха сессии — точка сравнения для refresh; по умолчанию 0. */
    val sessionEpoch: Long get() = 0L

    /** Согласованный снимок токенов и эпохи под локом хранилища. */
    fun snapshot(): TokenSnapshot = synchronized(this) {
        // One lock for all three reads, so a concurrent save or clear cannot mix old and new
        // values.
        TokenSnapshot(accessToken(), refreshToken(), sessionEpoch)
    }

    /**
     * Записывает пару, только если хранилище всё ещё под снимком [expected].
     *
     * Возврат: true — пара записана; false — хранилище ушло дальше снимка, запись пропущена.
     */
    fun saveRefreshed(expected: TokenSnapshot, access: String, refresh: String): Boolean = synchronized(this) {
        // Compare-and-set against the whole snapshot; the nested synchronized(this) is reentrant
        // on the same thread.
        if (snapshot() != expected) return false
        save(access, refresh)
        return true
    }

    /** Очистка, только если хранилище всё ещё под снимком [expected]; возвращает снимок после очистки. */
    fun clearRejected(expected: TokenSnapshot): TokenSnapshot? = synchronized(this) {
        // Same check as saveRefreshed, so a rejected old refresh never wipes a newer session.
        if (snapshot() != expected) return null
        clear()
        return snapshot()
    }

    /**
     * Запрос шапки чата за забором: владелец, видимость и ревизия кеша снимаются до запроса;
     * [request] получает эпоху сессии владельца тегом, а [publish] выполняется, только если после
     * ответа все три остались прежними. Иначе — CancellationException, ничего не публикуется.
     */
    suspend fun <O, T> fencedHeaderRequest121(
        owner: () -> O?,
        visibility: () -> Long,
        request: suspend (RequestSessionEpoch?) -> T,
        publish: (T) -> Unit,
        revision: () -> Long,
    ): T {
        val captured = synchronized(this) {
            val current = owner() ?: throw CancellationException("no_header_owner121")
            Fence121(current, visibility(), revision(), RequestSessionEpoch(sessionEpoch))
        }
        val value = request(captured.epoch)
        synchronized(this) {
            if (owner() != captured.owner || visibility() != captured.visibility || revision() != captured.revision) {
                throw CancellationException("stale_header_owner121")
            }
            publish(value)
        }
        return value
    }

    /** Сохранённый пользователь как JSON-строка. */
    fun cachedUserJson(): String?

    /** Была ли сессия. */
    val hadSession: Boolean

    fun save(access: String, refresh: String)

    /** [json] — User как JSON-строка. */
    fun saveUserJson(json: String)

    fun clear()
}

/** What [TokenStorage.fencedHeaderRequest121] captured before its request. */
private class Fence121<O>(val owner: O, val visibility: Long, val revision: Long, val epoch: RequestSessionEpoch)
