package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Events reach the engine one at a time in emission order, because emit suspends until onEvent
 * returns for the current event.
 */
internal class SubscribeEventsCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Ошибка обработки одного события только логируется и не прерывает
        // collect. CancellationException пробрасываем, иначе collect не
        // отменится.
        try {
            engine.onEvent(value)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            engine.log.add("событие ${value.name} не обработано: $t")
        }
    }
}
