/*
 * Narrows socket events down to like and comment notifications and signals ownCountersChanged for
 * them.
 */
package ru.garsario.garsario.feature.statuses.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.statuses.data.text

internal class StatusesViewModelSocketCollector(
    private val model: StatusesViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        if (event.name != "notification") return
        // Events whose data is not a JSON object are ignored, as are other notification types.
        val o = event.data as? JsonObject ?: return
        when (o.text("type")) {
            "status_like", "status_comment" -> model.ownCountersChanged.tryEmit(Unit)
        }
    }
}
