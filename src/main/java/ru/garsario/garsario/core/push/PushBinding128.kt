/*
 * Binds the device's push token to the signed-in session on a best-effort basis. observeToken and
 * begin hand the token to the store; begin yields an attempt tied to the session epoch, or null if
 * the store throws. afterRegistered then runs on the IO dispatcher: it sends that attempt to the
 * server and records the reply in the store. The session hooks retire the stored binding before
 * logout or a local data wipe.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class PushBinding128
@Inject constructor(
    private val api: PushBindingApi128,
    private val store: PushBindingStore128,
    private val tokens: TokenStorage
) : SessionHooks {
    internal fun observeToken(token: String) {
        runCatching { store.observeToken(token) }
    }

    internal fun begin(token: String, owner: RequestSessionEpoch): PushBindingAttempt128? = runCatching {
        store.begin(token, owner.value)
    }.getOrNull()

    internal suspend fun afterRegistered(attempt: PushBindingAttempt128?) {
        if (attempt == null) return
        withContext(Dispatchers.IO) {
            // A superseded or stale attempt is dropped without any network call.
            if (!store.current(attempt)) return@withContext
            try {
                val ack =
                    withTimeoutOrNull(BIND_TIMEOUT_MS) {
                        api.bind(
                            PushBindingRequest128(attempt.fcmToken),
                            RequestSessionEpoch(attempt.owner.epoch)
                        )
                    }
                        ?: return@withContext
                // If the caller was cancelled during the call, the ack is not committed.
                currentCoroutineContext().ensureActive()
                store.accept(attempt, ack)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ignored: Exception) {
                // Binding is best effort; failures are dropped silently.
            }
        }
    }

    override suspend fun beforeManualLogout() {
        // Locking on tokens keeps the owner and the snapshot read from the same token state.
        synchronized(tokens) {
            val owner = pushBindingOwner128(tokens)
            store.retire(tokens.snapshot(), owner?.user)
        }
    }

    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) {
        store.retire(retired, ownerId)
    }

    private companion object {
        const val BIND_TIMEOUT_MS = 5_000L
    }
}
