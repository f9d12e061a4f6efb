package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.first

/**
 * Suspends until the previous session's worker reports that screen sharing is not busy.
 */
private suspend fun AcceptWaitingPreviousState(
    previous: CallSessionCoordinator.Session,
) = previous.worker.state.first { !it.screenShareBusy }
