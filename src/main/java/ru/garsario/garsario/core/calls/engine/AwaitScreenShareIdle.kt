package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.first

// Ждёт, пока старая сессия освободит демонстрацию экрана.
private suspend fun awaitScreenShareIdle(old: CallSessionCoordinator.Session): CallEngineState =
    old.worker.state.first { !it.screenShareBusy }
