/*
 * Supplies invite candidates from three injected sources: the signed-in user's id from auth state,
 * users returned by an empty-query search, and recent call-history entries.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

/// Server-backed [InvitePeopleSource]. [recentCalls] reads the `items` array
/// returned by [InviteHistoryApi].
@Singleton
class ServerInvitePeopleSource @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val history: InviteHistoryApi,
) : InvitePeopleSource {

    /**
     * Null when the current auth state holds no user.
     */
    override fun myId(): String? = auth.state.value.user?.id

    override suspend fun everyone(): List<JsonObject> = users.searchUsers(q = "")

    override suspend fun recentCalls(): List<JsonObject> {
        val resp = history.history(RECENT_LIMIT)
        // A missing or non-array items field yields an empty list instead of failing; non-object
        // elements are dropped below.
        val items = resp["items"] as? JsonArray ?: return emptyList()
        return items.filterIsInstance<JsonObject>()
    }

    private companion object {
        /// Number of history entries requested for the recent section.
        const val RECENT_LIMIT = 60
    }
}
