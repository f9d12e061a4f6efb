package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

private suspend fun collectEngineState(
    session: CallSessionCoordinator.Session,
    coordinator: CallSessionCoordinator,
) {
    session.worker.state.collect { state ->
        if (session.closed) return@collect
        // started latches once the worker is active or has a room; it is never reset here.
        if (state.active || state.roomId != null) session.started = true
        // Без аудиофокуса активная сессия ставится на системную паузу;
        // пользовательский hold при этом не запоминается.
        if (!coordinator.focusAvailable && state.active && !state.onHold) {
            session.holdBeforeFocus = false
            session.systemHeld = true
            session.worker.setHold(true)
        }
        // Ошибка неактивной сессии тоже становится ошибкой координатора.
        if (!coordinator.busy && !coordinator.endingAll && !state.active && state.lastError != null) {
            coordinator.error = state.lastError
        }
        // A started session that went inactive with no room, or with an error, is finished, except
        // during busy or end-all operations.
        if (session.started && !coordinator.busy && !coordinator.endingAll &&
            !state.active && (state.roomId == null || state.lastError != null)
        ) {
            // Finishing runs in its own coroutine under the mutex, so this collector is not
            // suspended.
            coordinator.scope.launch {
                coordinator.mutex.withLock {
                    // Повторная проверка под локом: worker мог снова стать активным,
                    // тогда закрывать сессию нельзя.
                    if (!session.worker.isActive) coordinator.finish(session)
                }
            }
        }
        // Publishes after every emission, even when nothing changed.
        coordinator.publish()
    }
}
