package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import ru.garsario.garsario.feature.auth.data.SessionHooks

/** Hangs up any active call before a manual logout. */
@Singleton
class CallSessionHook @Inject constructor(
    private val engine: Provider<CallEngine>,
) : SessionHooks {
    override suspend fun beforeManualLogout() {
        try {
            engine.get().hangUpForLogout()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still cancels; any other failure
            // is swallowed and logout continues.
            throw e
        } catch (e: Throwable) {
            // Logout proceeds even if hanging up fails.
        }
    }
}
