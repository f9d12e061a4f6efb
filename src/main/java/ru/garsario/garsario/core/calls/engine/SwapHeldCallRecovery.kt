package ru.garsario.garsario.core.calls.engine

/**
 * Rolls back a failed swap: suspends the held session again, resumes the previous one,
 * selects it, reactivates its resources and reports the failure.
 */
internal suspend fun CallSessionCoordinator.swapHeldCallRecovery(
    held: CallSessionCoordinator.Session,
    coordinator: CallSessionCoordinator,
    old: CallSessionCoordinator.Session,
    failure: Throwable,
) {
    held.worker.suspendSession(sendNetState = true)
    coordinator.resume(old)
    coordinator.selected = old
    coordinator.activateResources()
    // Falls back to a fixed message when the failure has none, so the reported error is never
    // null.
    coordinator.error = failure.message ?: "Не удалось переключить разговор"
}
