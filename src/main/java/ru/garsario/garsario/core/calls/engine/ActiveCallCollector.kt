package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector

/**
 * Кладёт трубку, если вход завершился во время активного звонка.
 */
internal class ActiveCallCollector(private val engine: GroupCallEngine) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only false during an active call hangs up; true values and idle states are ignored.
        if (!value && engine.active) {
            engine.log.add("вход завершён во время звонка — кладём трубку")
            engine.leaveNow()
        }
    }
}
