/*
 * Forwards values emitted for one call session to the coordinator's navigator, but only while that
 * session is open and selected.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.CallRoute

internal class SessionRouteCollector<T : Any>(
    private val session: CallSessionCoordinator.Session,
    private val coordinator: CallSessionCoordinator
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A CallRoute must also name this session's room; values of any other type skip the room
        // check.
        if (!session.closed && coordinator.selected === session &&
            (value !is CallRoute || value.roomId == session.room)
        ) coordinator.nav.open(value)
    }
}
