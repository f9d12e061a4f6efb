package ru.garsario.garsario.feature.auth.data

import ru.garsario.garsario.core.api.TokenSnapshot

/**
 * App-layer session-boundary hooks. Each defaults to a no-op:
 *
 * - [beforeManualLogout] — the user tapped Выйти.
 * - [beforeLocalDataWipe] — called before the departing user's local data is wiped.
 * - [wipeUserData] — clear the departing user's local data.
 */
interface SessionHooks {
    suspend fun beforeManualLogout() {}
    suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) {}

    /**
     * Clear the departing user's LOCAL data. The overload taking a
     * [SessionCleanupFence] wipes only if the fence lets the cleanup through.
     */
    suspend fun wipeUserData() {}

    suspend fun wipeUserData(fence: SessionCleanupFence) {
        // The action is not suspend, so the fence admits only an empty probe; the suspending wipe
        // runs afterwards, outside the fence.
        if (fence.run {}) {
            wipeUserData()
        }
    }
}
