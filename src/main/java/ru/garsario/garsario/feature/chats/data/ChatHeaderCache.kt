package ru.garsario.garsario.feature.chats.data

import android.content.Context
import android.content.SharedPreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonElement

import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Already-decoded JSON for the chat header (pins) and a presence store, surviving app restarts.
 *
 * Stored in a private preferences file and mirrored in memory; every access goes through one lock
 * together with an invalidation revision.
 */
@Singleton
class ChatHeaderCache @Inject constructor(
    @ApplicationContext context: Context,
) : SessionHooks {
    private val prefs = context.getSharedPreferences("xion_chat_header", Context.MODE_PRIVATE)
    private val memory = ConcurrentHashMap<String, JsonElement>()
    private val cacheLock121 = Any()
    /**
     * Bumped by forgetPins121 and by a wipe. A caller reads it before fetching, then stores
     * through writeIfRevision121, so results fetched earlier cannot refill the cache after a
     * forget or wipe.
     */
    private var invalidation121: Long = 0L

    fun invalidationRevision121(): Long = synchronized(cacheLock121) { invalidation121 }

    /** Runs [action] only if no invalidation happened since the revision [expected] was read. */
    fun writeIfRevision121(expected: Long, action: () -> Unit): Boolean = synchronized(cacheLock121) {
        // A forget or wipe happened after `expected` was read, so the data in action may be stale.
        // It is skipped and false is returned.
        if (invalidation121 != expected) return@synchronized false
        action()
        true
    }

    /** The persisted pins of [chatId]. */
    fun pins(chatId: String): JsonElement? = get("pins:$chatId")
    fun putPins(chatId: String, el: JsonElement) = put("pins:$chatId", el)

    /** Drops the cached pins of [chatId] and bumps the invalidation revision. */
    fun forgetPins121(chatId: String) = synchronized(cacheLock121) {
        invalidation121++
        memory.remove("pins:$chatId")
        prefs.edit().remove("pins:$chatId").apply()
    }

    /** The cached presence object for [userId]. */
    fun presence(userId: String): JsonElement? = get("presence:$userId")
    fun putPresence(userId: String, el: JsonElement) = put("presence:$userId", el)

    private fun get(key: String): JsonElement? = synchronized(cacheLock121) {
        // Memory is checked first. On a miss the persisted string is parsed. Entries that fail to
        // parse read as null and are not put in memory.
        memory[key] ?: prefs.getString(key, null)?.let { raw ->
            runCatching { xionJson.parseToJsonElement(raw) }.getOrNull()?.also { memory[key] = it }
        }
    }

    /**
     * Memory and prefs are updated under the same lock as the revision, so a wipe cannot
     * interleave between the two stores.
     */
    private fun put(key: String, el: JsonElement) = synchronized(cacheLock121) {
        memory[key] = el
        prefs.edit().putString(key, el.toString()).apply()
    }

    // The key set is unbounded per distinct chat/contact, so data-clearing hooks wipe the lot.
    override suspend fun wipeUserData() = clearForLogout()

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run {
            clearForLogout()
        }
    }

    /**
     * Bumping the revision makes in-flight writeIfRevision121 calls return false, so the wipe
     * sticks.
     */
    private fun clearForLogout() = synchronized(cacheLock121) {
        invalidation121++
        memory.clear()
        prefs.edit().clear().apply()
    }
}
