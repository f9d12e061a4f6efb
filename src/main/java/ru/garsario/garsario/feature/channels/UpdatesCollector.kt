/*
 * Flow collector that reloads channel id whenever a socket event concerns that channel or signals
 * a reconnect.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

internal class UpdatesCollector(private val id: String, private val vm: ChannelsViewModel) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // A payload that is not a JSON object is treated as carrying no channel id.
        val data = value.data as? JsonObject
        // Reload on events for this channel or after the socket reconnects
        if ((if (data != null) data.string("channelId") else null) == id || value.name == "socket:connected") {
            // Each matching event triggers its own reload, so a burst of three events reloads
            // three times.
            vm.open(id)
        }
    }
}
