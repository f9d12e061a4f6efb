/*
 * Forwards session events to the contact preview loader: manual logout retires the current epoch,
 * a local wipe retires the given snapshot's epoch, and a user-data wipe clears previews under the
 * fence.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import dagger.Lazy
import javax.inject.Inject
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

class ContactPreviewSessionHook103 @Inject constructor(
    private val previews: Lazy<ContactPreviewLoader103>,
) : SessionHooks {
    override suspend fun beforeManualLogout() = previews.get().retireCurrent()

    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) =
        previews.get().retire(retired.epoch)

    override suspend fun wipeUserData(fence: SessionCleanupFence) = previews.get().clear(fence)
}
