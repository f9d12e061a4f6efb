package ru.garsario.garsario.core.calls.engine

private suspend fun watchNavigationRequests(
    session: CallSessionCoordinator.Session,
    coordinator: CallSessionCoordinator,
) {
    // Requests from a closed session are skipped one by one; collection itself continues until the
    // navigation observer is cancelled.
    session.navigation.requests.collect { request ->
        if (session.closed) return@collect
        val active = coordinator.session
        when (request) {
            CallSessionCommand.MINIMIZE -> {
                // Only the currently shown session may minimize the coordinator.
                if (active === session) coordinator.minimized = true
            }
            CallSessionCommand.FOCUS -> {
                if (session.worker.state.value.ringing) {
                    // A ringing call takes focus only when nothing else is shown; otherwise it
                    // notifies instead.
                    if (active === null || active === session) coordinator.focus("открыть звонок")
                    else coordinator.focusOrNotify(
                        sender = session.worker.state.value.peerName,
                        title = "Второй звонок ждёт ответа",
                        body = "Ответить можно из системного уведомления",
                    )
                } else {
                    // A non-ringing session is promoted whichever session is active.
                    coordinator.promote(session)
                }
            }
        }
    }
}
