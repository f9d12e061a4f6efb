/*
 * Acts as the coroutine exception handler for call coroutines, writing each uncaught failure to
 * the engine log before passing it to the engine's own handler.
 */
package ru.garsario.garsario.core.calls.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class GroupCallEngineExceptionHandler(
    private val engine: GroupCallEngine,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        engine.log.add("сбой в звонке: $exception")
        engine.onUncaught(exception)
    }
}
