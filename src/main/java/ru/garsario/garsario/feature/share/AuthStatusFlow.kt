/*
 * Presents a flow of auth states as a flow of their statuses by converting each emission through
 * AuthStatusCollector.
 */
package ru.garsario.garsario.feature.share

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.AuthStatus

class AuthStatusFlow(private val upstream: Flow<AuthState>) : Flow<AuthStatus> {
    override suspend fun collect(collector: FlowCollector<AuthStatus>) {
        // Each call to collect starts its own upstream collection.
        upstream.collect(AuthStatusCollector(collector))
    }
}
