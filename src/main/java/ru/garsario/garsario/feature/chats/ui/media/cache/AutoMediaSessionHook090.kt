package ru.garsario.garsario.feature.chats.ui.media.cache

import dagger.Lazy

import javax.inject.Inject

import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Retires the current owner's downloads on logout and cancels those of a wiped session. */
class AutoMediaSessionHook090 @Inject constructor(
    private val downloads: Lazy<AutoMediaDownloads090>,
) : SessionHooks {
    /**
     * downloads is Lazy, so AutoMediaDownloads090 is created only when a hook first runs.
     */
    override suspend fun beforeManualLogout() {
        downloads.get().retireCurrentOwner090()
    }

    /**
     * Only the retired snapshot's epoch is used; ownerId is ignored.
     */
    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) {
        downloads.get().cancelRetired(retired.epoch)
    }
}
