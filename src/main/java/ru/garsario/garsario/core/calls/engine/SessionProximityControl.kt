/*
 * Stores each proximity request on the session, but switches the shared proximity control only
 * while this session is selected and still open.
 */
package ru.garsario.garsario.core.calls.engine

internal class SessionProximityControl(
    private val session: CallSessionCoordinator.Session,
    private val coordinator: CallSessionCoordinator
) : ProximityControl {
    override fun set(on: Boolean) {
        session.near = on
        if (coordinator.selected === session && !session.closed) coordinator.proximity.set(on)
    }
}
