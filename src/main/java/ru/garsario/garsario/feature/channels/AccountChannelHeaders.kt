/*
 * Caches channel headers in a concurrent map keyed by account and channel id, so one account's
 * headers never answer another account's lookups.
 */
package ru.garsario.garsario.feature.channels

import java.util.concurrent.ConcurrentHashMap

internal class AccountChannelHeaders {
    private val values = ConcurrentHashMap<Pair<String, String>, ChannelHeader>()

    /**
     * A null account reads nothing, and put and remove then do nothing.
     */
    operator fun get(account: String?, id: String): ChannelHeader? = account?.let { values[it to id] }

    fun put(account: String?, header: ChannelHeader) {
        account?.let { values[it to header.id] = header }
    }

    fun remove(account: String?, id: String) {
        account?.let { values.remove(it to id) }
    }

    fun clear() = values.clear()
}
