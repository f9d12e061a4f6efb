package ru.garsario.garsario.core.calls.engine

/**
 * Publishes after every block; if the block throws, nothing is published.
 */
private suspend fun CommandRunner(block: () -> Unit, coordinator: CallSessionCoordinator) {
    block()
    coordinator.publish()
}
