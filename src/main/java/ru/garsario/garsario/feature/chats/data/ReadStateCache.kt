package ru.garsario.garsario.feature.chats.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Last-known delivered/read watermarks per chat. In-memory map backed by
 * SharedPreferences so the values survive process death; cleared on logout. */
@Singleton
class ReadStateCache @Inject constructor(@ApplicationContext context: Context) : SessionHooks {
    private val prefs = context.getSharedPreferences("xion_read_state", Context.MODE_PRIVATE)
    private val memory = ConcurrentHashMap<String, ChatReadState>()

    fun get(chatId: String): ChatReadState? {
        // Memory is checked first; prefs are read only on a miss.
        memory[chatId]?.let { return it }
        // A chat never stored returns null, not an empty state.
        val raw = prefs.getString(chatId, null) ?: return null
        // Stored as "delivered|read" in epoch millis; empty or unparseable
        // fields read back as null, matching put().
        val parts = raw.split('|')
        fun instant(i: Int): Instant? =
            parts.getOrNull(i)?.toLongOrNull()?.let(Instant::ofEpochMilli)
        // "1700|" parses to delivered 1700 and read null; the result is cached in memory.
        return ChatReadState(instant(0), instant(1)).also { memory[chatId] = it }
    }

    fun put(chatId: String, state: ChatReadState) {
        // Memory is updated first, so get() sees the value even before apply() reaches disk.
        memory[chatId] = state
        prefs.edit().putString(
            chatId,
            "${state.deliveredAt?.toEpochMilli() ?: ""}|${state.readAt?.toEpochMilli() ?: ""}",
        ).apply()
    }

    fun clear() {
        // Both layers are cleared, otherwise get() would return stale memory or reload prefs.
        memory.clear()
        prefs.edit().clear().apply()
    }

    /** Local-only wipe: clear every chat's cached watermarks. */
    override suspend fun wipeUserData() = clear()
    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run { clear() }
    }
}
