/*
 * Forwards each socket event to onSocketEvent, one at a time, in arrival order.
 */
package ru.garsario.garsario.feature.feed.data

import ru.garsario.garsario.core.realtime.SocketService

internal suspend fun FeedRepository.collectSocketEvents(socket: SocketService) {
    socket.events.collect { onSocketEvent(it) }
}
