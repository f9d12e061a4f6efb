package ru.garsario.garsario.core.calls.engine

private suspend fun discardSession(
    coordinator: CallSessionCoordinator,
    session: CallSessionCoordinator.Session,
) {
    // Only the last failure is rethrown: a retireSession failure replaces a suspendSession one.
    var failure: Throwable? = null
    try {
        // Активный worker сначала приостанавливается с отказом от медиа.
        if (session.worker.isActive) session.worker.suspendSession(true)
    } catch (t: Throwable) {
        failure = t
    }
    // Sounds stop only if this session owns them, so another session's ringback continues.
    if (coordinator.ringbackOwner === session) {
        coordinator.ringbackOwner = null
        coordinator.sounds.ringbackStop()
    }
    if (coordinator.lostBeepOwner === session) {
        coordinator.lostBeepOwner = null
        coordinator.sounds.lostBeepStop()
    }
    // Set before cancelling observers, so emissions already being handled are ignored.
    session.closed = true
    session.observer.cancel()
    session.navigationObserver.cancel()
    try {
        session.worker.retireSession()
    } catch (t: Throwable) {
        failure = t
    }
    // Замок проекции отпускается и при провале suspendSession или retireSession.
    try {
        session.releaseProjectionLease()
    } finally {
        // Runs even if releasing the lease throws; that exception then replaces any stored
        // failure.
        coordinator.sessions.remove(session)
        coordinator.settleResources()
    }
    failure?.let { throw it }
}
