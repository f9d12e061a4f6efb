/*
 * Per-session service control: notification details are always saved on the session, but start and
 * update reach the shared service only while this session is selected.
 */
package ru.garsario.garsario.core.calls.engine

internal class SessionServiceControl(
    private val session: CallSessionCoordinator.Session,
    private val coordinator: CallSessionCoordinator
) : CallServiceControl {
    override fun start(name: String?, video: Boolean, startedAt: Long) {
        session.notification = Triple(name, video, startedAt)
        if (coordinator.selected === session) coordinator.service.start(name, video, startedAt)
    }

    override fun update(name: String?, video: Boolean, startedAt: Long) {
        session.notification = Triple(name, video, startedAt)
        if (coordinator.selected === session) coordinator.service.update(name, video, startedAt)
    }

    override fun stop() {
        // The notification is cleared before settleResources runs, so that call already sees this
        // session without one.
        session.notification = null
        coordinator.settleResources()
    }

    override suspend fun startScreenSharing(): Boolean {
        // Only one session may hold the screen projection at a time
        if (coordinator.sessions.any { it !== session && it.projection }) return false
        // The flag mirrors the service's result, so a refused start leaves this session without
        // the projection.
        return coordinator.service.startScreenSharing().also { session.projection = it }
    }

    override fun stopScreenSharing() {
        session.releaseProjectionLease()
    }

    /**
     * Has no effect for a single session.
     */
    override fun cancelStale() = Unit
}
