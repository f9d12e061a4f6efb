/*
 * Stops every YouTube playback and retires preview state before a manual logout or a local data
 * wipe, then clears the preview loader when user data is wiped.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import dagger.Lazy
import javax.inject.Inject
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

class YouTubeSessionHook113 @Inject constructor(
    private val previews: Lazy<YouTubePreviewLoader113>
) : SessionHooks {
    override suspend fun beforeManualLogout() { YouTubePlayback113.stopAll(); previews.get().retireCurrent() }
    /**
     * The retired token's epoch and the owner id tell the preview loader which state to retire.
     */
    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) { YouTubePlayback113.stopAll(); previews.get().retire(retired.epoch, ownerId) }
    override suspend fun wipeUserData(fence: SessionCleanupFence) { val loader = previews.get(); loader.clear(fence) }
}
