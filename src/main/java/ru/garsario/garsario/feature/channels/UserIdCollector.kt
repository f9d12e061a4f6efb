/*
 * Forwards each AuthState downstream as its user's id, or null when there is no user.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class UserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) = collector.emit(value.user?.id)
}
