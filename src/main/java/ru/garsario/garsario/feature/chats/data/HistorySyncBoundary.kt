/*
 * Keeps one sync boundary timestamp per chat in private SharedPreferences, with a revision counter
 * and a pending flag beside it. All reads and writes share one lock, and every write raises the
 * revision. A caller can therefore take a Ticket, do its work, and then pin or clear only if
 * nothing was written in between. preserve only moves the boundary earlier, while set overwrites
 * it.
 */
package ru.garsario.garsario.feature.chats.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class HistorySyncBoundary @Inject constructor(
    @ApplicationContext context: Context,
) : SessionHooks {

    /**
     * Equality compares both fields, which is what the conditional writes test; at is null when no
     * boundary is stored.
     */
    data class Ticket(
        val at: Long?,
        val revision: Long,
    )

    private val prefs = context.getSharedPreferences(
        "chat_history_sync_boundary",
        Context.MODE_PRIVATE,
    )

    fun get(chat: String): Long? =
        ticket(chat).at

    fun ticket(chat: String): Ticket {
        synchronized(lock) {
            return Ticket(
                at = if (prefs.contains(chat)) prefs.getLong(chat, 0) else null,
                revision = prefs.getLong(revisionKey(chat), 0),
            )
        }
    }

    fun needsSync120(chat: String): Boolean = synchronized(lock) {
        // This is also true when preserve left the pending flag set without a timestamp.
        prefs.getBoolean(pendingKey120(chat), false) || ticket(chat).at != null
    }

    /**
     * By default a chat is marked pending exactly when a timestamp is stored; check throws if the
     * synchronous commit fails.
     */
    private fun save(chat: String, at: Long?, revision: Long, pending: Boolean = at != null) {
        val editor = prefs.edit()
        if (at == null) editor.remove(chat) else editor.putLong(chat, at)
        editor.putLong(revisionKey(chat), revision)
        editor.putBoolean(pendingKey120(chat), pending)
        check(editor.commit())
    }

    suspend fun set(chat: String, at: Long?) = withContext(Dispatchers.IO) {
        synchronized(lock) { save(chat, at, ticket(chat).revision + 1) }
    }

    suspend fun preserve(
        chat: String,
        at: Long?,
        stillCurrent: () -> Boolean = { true },
    ) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (!stillCurrent()) return@synchronized
            val current = ticket(chat)
            // Keeps the earlier value: a stored 500 and a new 300 save 300, and if both are null
            // the chat stays pending with no timestamp.
            val earliest = listOfNotNull(current.at, at).minOrNull()
            save(chat, earliest, current.revision + 1, pending = true)
        }
    }

    /**
     * Writes a repaired local boundary only while the expected ticket is
     * still current. Incrementing the revision rejects a stale clear posted by
     * an older worker even when the timestamps happen to match.
     */
    suspend fun pinIfCurrent(
        chat: String,
        at: Long,
        expected: Ticket,
        stillCurrent: () -> Boolean = { true },
    ): Ticket? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // A ticket of at 300 and revision 4 matches only if no set, preserve or pin has run
            // since, because each of those raises the revision.
            if (!stillCurrent() || ticket(chat) != expected) return@synchronized null
            save(chat, at, expected.revision + 1)
            ticket(chat)
        }
    }

    suspend fun clearIfCurrent(
        chat: String,
        expected: Ticket,
        stillCurrent: () -> Boolean = { true },
    ) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (!stillCurrent() || ticket(chat) != expected) return@synchronized
            save(chat, null, expected.revision + 1, pending = false)
        }
    }

    private fun revisionKey(chat: String): String =
        "revision076:".padEnd(200, '_') + chat

    private fun pendingKey120(chat: String): String =
        "pending120:".padEnd(200, '_') + chat

    override suspend fun wipeUserData() = withContext(Dispatchers.IO) {
        // This clears revisions too, so they read as 0 again.
        synchronized(lock) { check(prefs.edit().clear().commit()) }
    }

    override suspend fun wipeUserData(fence: SessionCleanupFence): Unit = withContext(Dispatchers.IO) {
        synchronized(lock) { fence.run { check(prefs.edit().clear().commit()) } }
    }

    /**
     * The lock lives in the companion, so every instance shares it.
     */
    private companion object { val lock = Any() }
}
