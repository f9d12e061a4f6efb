package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.delay

private suspend fun AddWaitingTimeout(
    coordinator: CallSessionCoordinator,
    waiting: WaitingCall,
) {
    delay(45_000)
    // Skips cleanup if another waiting call replaced this one during the 45-second delay.
    if (coordinator.adding == waiting) {
        coordinator.adding = null
        coordinator.addingRoom = null
        coordinator.error = "Звонящий пока не вошёл в разговор"
        coordinator.publish()
    }
}
