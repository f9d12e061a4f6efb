package ru.garsario.garsario.core.api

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

    /** Сохранённый пользователь как JSON-строка. */
    fun cachedUserJson(): String?

    /** Была ли сессия. */
    val hadSession: Boolean

    fun save(access: String, refresh: String)

    /** [json] — User как JSON-строка. */
    fun saveUserJson(json: String)

    fun clear()
}
