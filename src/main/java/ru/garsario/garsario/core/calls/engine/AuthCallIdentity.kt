/*
 * Exposes the signed-in user's id, name and sign-in status to the call engine by reading the auth
 * repository's current state on every access. Nothing is cached.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Provider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

/**
 * Adapts the app [AuthRepository] to [CallIdentity]. The repository is resolved lazily through a
 * [Provider] on each use.
 */
class AuthCallIdentity @Inject constructor(
    private val auth: Provider<AuthRepository>,
) : CallIdentity {

    override val myId: String?
        get() = auth.get().state.value.user?.id

    /**
     * A blank or whitespace-only name yields null, e.g. "  " trims to empty.
     */
    override val myName: String?
        get() = auth.get().state.value.user?.fullName?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The cold flow builder defers fetching the repository until collection starts; any status
     * other than Unauthenticated counts as signed in, and repeats are dropped.
     */
    override fun signedIn(): Flow<Boolean> =
        flow { emitAll(auth.get().state.map { it.status != AuthStatus.Unauthenticated }.distinctUntilChanged()) }
}
