/*
 * Ties recovery work to an owner made of the authenticated user id and the token session epoch.
 * capture records the owner, and commit runs its action only if a fresh capture still equals it,
 * both under the token storage lock.
 */
package ru.garsario.garsario.feature.auth.data

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.core.api.TokenStorage

class InstalledRecoverySession127 @Inject constructor(
    private val auth: AuthRepository,
    private val tokens: TokenStorage,
) : RecoverySession127 {
    override val changes: Flow<Unit> = auth.state.map {}
    override fun capture(): RecoveryOwner127 = synchronized(tokens) {
        val state = auth.state.value
        RecoveryOwner127(state.takeIf { it.status == AuthStatus.Authenticated }?.user?.id, tokens.sessionEpoch)
    }
    override fun commit(owner: RecoveryOwner127, action: () -> Unit): Boolean =
        synchronized(tokens) {
            // The nested lock in capture is reentrant.
            if (capture() != owner) false else {
                action()
                true
            }
        }
}
