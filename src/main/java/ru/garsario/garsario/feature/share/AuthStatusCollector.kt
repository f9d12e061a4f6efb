/*
 * Wraps an AuthStatus collector so that it receives only the status of each emitted auth state.
 */
package ru.garsario.garsario.feature.share

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.AuthStatus

class AuthStatusCollector<T>(
    private val downstream: FlowCollector<AuthStatus>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be an AuthState, or this cast throws ClassCastException.
        downstream.emit((value as AuthState).status)
    }
}
