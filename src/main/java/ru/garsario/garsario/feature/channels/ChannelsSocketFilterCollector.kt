/*
 * Filters a socket event stream, forwarding only channel updates, member updates and connection
 * events to the downstream collector and silently dropping everything else.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

/** Collector, пропускающий только каналовые события. */
class ChannelsSocketFilterCollector(private val downstream: FlowCollector<SocketEvent>) :
  FlowCollector<SocketEvent> {
  override suspend fun emit(value: SocketEvent) {
    // Names are matched by exact string.
    if (
      value.name == "channel:updated" ||
        value.name == "channel:member-updated" ||
        value.name == "socket:connected"
    ) {
      downstream.emit(value)
    }
  }
}
