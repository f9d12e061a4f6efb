/*
 * Connects the voice player to session cleanup. Manual logout and both wipe paths call
 * resetForAccount on the main dispatcher. The player is fetched through Lazy, so constructing the
 * hook does not create it.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import dagger.Lazy
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

class VoiceSessionHook @Inject constructor(private val voice: Lazy<VoicePlayer>) : SessionHooks {
    /**
     * Manual logout just reuses the unfenced wipe.
     */
    override suspend fun beforeManualLogout() = wipeUserData()

    override suspend fun wipeUserData() = withContext(Dispatchers.Main.immediate) {
        voice.get().resetForAccount()
    }

    /**
     * Same reset, but it is passed to fence.run instead of being called directly.
     */
    override suspend fun wipeUserData(fence: SessionCleanupFence): Unit = withContext(Dispatchers.Main.immediate) {
        fence.run { voice.get().resetForAccount() }
    }
}
