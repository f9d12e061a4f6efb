/*
 * Records, per account and message, whether a voice message has been listened to, in a private
 * SharedPreferences file. A revision counter flow goes up after each write or wipe, so collectors
 * of changes know to re-read contains. mark writes only new pairs, and the logout hooks clear
 * every entry at once.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class VoiceListeningStore @Inject constructor(
    @ApplicationContext context: Context,
) : SessionHooks {
    private val prefs = context.getSharedPreferences("voice_listened_personal", 0)
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    /**
     * Account and message are joined with a colon, so account a1 and message m9 are stored under
     * a1:m9.
     */
    private fun key(account: String, message: String) = "$account:$message"

    /**
     * A null account is never treated as listened.
     */
    fun contains(account: String?, message: String): Boolean =
        account != null && prefs.getBoolean(key(account, message), false)

    fun mark(account: String?, message: String) {
        // Null accounts and pairs already stored are skipped, so changes only ticks on a real
        // write.
        if (account == null || contains(account, message)) return
        prefs.edit().putBoolean(key(account, message), true).apply()
        revision.value = revision.value + 1
    }

    override suspend fun wipeUserData() = clearForLogout()

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run { clearForLogout() }
    }

    private fun clearForLogout() {
        prefs.edit().clear().apply()
        // Clearing also ticks the revision so collectors see that every entry is gone.
        revision.value = revision.value + 1
    }
}
