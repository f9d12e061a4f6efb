package ru.garsario.garsario.core.calls.engine

import kotlin.jvm.internal.Ref

private suspend fun AcceptWaitingFinish(
    committed: Ref.BooleanRef,
    next: Ref.ObjectRef<CallSessionCoordinator.Session?>,
    coordinator: CallSessionCoordinator,
    previous: CallSessionCoordinator.Session,
) {
    // Without a commit, the candidate is discarded and the previous session is selected again.
    if (!committed.element) {
        next.element?.let { coordinator.discard(it) }
        coordinator.selected = previous
        if (previous.worker.isActive) {
            val resumed = coordinator.resume(previous)
            // A failed resume keeps the call but sets an error.
            if (!resumed) coordinator.error =
                "Первый разговор восстановлен, но камеру вернуть не удалось."
        }
        coordinator.activateResources()
    }
    // Cleared whether or not the accept was committed.
    coordinator.acceptingIncoming = null
    coordinator.finalizeTransition()
}
