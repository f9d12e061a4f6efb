package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.core.realtime.SocketService

/** Forwards status like and comment notifications from the socket to the own-counter refresh. */
internal suspend fun listenSocketEvents(
    socket: SocketService,
    model: StatusesViewModel,
): Unit =
    socket.events.collect(StatusesViewModelSocketCollector(model))
