package ru.garsario.garsario.feature.calls.incoming

import kotlinx.coroutines.flow.FlowCollector

/** Приложение вышло на передний план — сообщаем об этом `IncomingCalls`. */
internal class ForegroundCollector(
    private val calls: IncomingCalls,
) : FlowCollector<Boolean> {
    override suspend fun emit(foreground: Boolean) {
        // A false value triggers nothing.
        if (foreground) calls.onAppForeground()
    }
}
