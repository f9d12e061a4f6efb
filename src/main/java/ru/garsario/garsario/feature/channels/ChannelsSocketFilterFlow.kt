/*
 * Wraps a socket event flow so each collection passes through the channel filter collector.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

class ChannelsSocketFilterFlow(private val source: Flow<SocketEvent>) : Flow<SocketEvent> {
  override suspend fun collect(collector: FlowCollector<SocketEvent>) {
    // Each collect call gets a new filter.
    source.collect(ChannelsSocketFilterCollector(collector))
  }
}
