package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.first

private suspend fun AcceptWaitingReady(
    candidate: CallSessionCoordinator.Session,
) = candidate.worker.state.first {
    // Waits for a server ack, or for the worker to become inactive with an error.
    it.serverAcked || (!it.active && it.lastError != null)
}
