/*
 * Logs each uncaught coroutine exception to the call session coordinator's log, then hands it to
 * the coordinator's own failure handling.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class CoordinatorExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val coordinator: CallSessionCoordinator,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Logging comes first, so the entry is recorded even if onUncaught throws.
        coordinator.log.add("координатор звонков: $exception")
        coordinator.onUncaught(exception)
    }
}
