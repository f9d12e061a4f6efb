package ru.garsario.garsario.core.api

/**
 * Снимок состояния сессии — точка сравнения для refresh-сериализации.
 *
 * [epoch] включается в равенство; токены в [toString] не попадают.
 */
data class TokenSnapshot(
    val access: String?,
    val refresh: String?,
    val epoch: Long,
) {
    /**
     * Keeps tokens out of logs; equality still compares access, refresh and epoch.
     */
    override fun toString() = "TokenSnapshot(epoch=$epoch)"
}
