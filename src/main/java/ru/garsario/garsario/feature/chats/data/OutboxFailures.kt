package ru.garsario.garsario.feature.chats.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Last failure reason for a queued/failed outbound send, keyed by its id.
 * Persisted across process death and cleared on logout.
 *
 * [changes] bumps on every [set] and on the logout wipe so observers can
 * re-read the stored notes. */
@Singleton
class OutboxFailures @Inject constructor(@ApplicationContext context: Context) : SessionHooks {
    private val prefs =
        context.getSharedPreferences("outbox_failures", Context.MODE_PRIVATE)

    val changes: StateFlow<Long> = revision.asStateFlow()

    fun get(id: String): String? = prefs.getString(id, null)

    fun set(id: String, note: String?) {
        // A null note removes the stored reason instead of storing null.
        prefs.edit().also { e ->
            if (note == null) e.remove(id) else e.putString(id, note)
        }.apply()
        // Bumped after apply(); SharedPreferences updates its in-memory values at once, so
        // observers re-reading see the new note.
        revision.value += 1
    }

    private fun clearForLogout() {
        prefs.edit().clear().apply()
        revision.value += 1
    }

    /** Local-only wipe: clear the persisted failures + notify subscribers. */
    override suspend fun wipeUserData() = clearForLogout()
    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        // The wipe runs inside the fence, so it is sequenced with the rest of session cleanup.
        fence.run { clearForLogout() }
    }

    companion object {
        /**
         * Kept in the companion, so every instance shares one counter.
         */
        private val revision = MutableStateFlow(0L)
    }
}
