/*
 * Feeds every socket event into a SocketEventCollector for the repository; observe suspends for as
 * long as collection runs.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.realtime.SocketService

internal class SocketEventsObserver(
    private val socket: SocketService,
    private val repository: ChatListRepository,
) {
    suspend fun observe() {
        socket.events.collect(SocketEventCollector(repository))
    }
}
