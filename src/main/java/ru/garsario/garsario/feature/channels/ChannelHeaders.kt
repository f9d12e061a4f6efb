/*
 * Caches channel headers for the user the auth repository reports as signed in. It parses raw
 * channel JSON into headers and clears all of them when session hooks wipe user data.
 */
package ru.garsario.garsario.feature.channels

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class ChannelHeaders @Inject constructor(
    private val auth: Provider<AuthRepository>,
) : SessionHooks {
    private val values = AccountChannelHeaders()

    fun get(id: String): ChannelHeader? {
        return values[auth.get().state.value.user?.id, id]
    }

    fun remember(account: String?, raw: JsonObject) {
        // Data fetched for an account that is no longer the current user is dropped, so a late
        // response cannot fill another user's cache.
        if (account != auth.get().state.value.user?.id) return
        // Unparseable JSON is ignored and not thrown.
        runCatching { HeonChannel.parse(raw) }.getOrNull()?.let { channel ->
            values.put(account, ChannelHeader(channel.id, channel.name, channel.avatarUrl, channel.subscribers))
        }
    }

    fun remove(id: String) {
        values.remove(auth.get().state.value.user?.id, id)
    }

    override suspend fun wipeUserData() = values.clear()

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run { values.clear() }
    }
}
