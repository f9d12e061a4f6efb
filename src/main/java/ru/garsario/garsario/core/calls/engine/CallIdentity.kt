package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow

/**
 * The app-side identity provider the call engine needs, without depending on feature code.
 */
interface CallIdentity {
    /** Current local account id, if a session is active. */
    val myId: String?

    /** Current local display name, if known. */
    val myName: String?

    /**
     * Live sign-in state: `true` when an app session exists, `false` when unauthenticated.
     */
    fun signedIn(): Flow<Boolean>
}
