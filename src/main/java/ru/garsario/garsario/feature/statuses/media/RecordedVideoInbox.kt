package ru.garsario.garsario.feature.statuses.media

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow

/**
 * Inbox путей записанных видео. Unlimited-канал + trySend: отправка никогда
 * не блокируется, каждый путь доставляется одному получателю.
 */
@Singleton
class RecordedVideoInbox @Inject constructor() {

    private val channel = Channel<String>(Channel.UNLIMITED)
    /**
     * receiveAsFlow splits paths between concurrent collectors, and nothing is replayed to late
     * collectors.
     */
    val results: Flow<String> = channel.receiveAsFlow()

    fun post(path: String) {
        // With an unlimited buffer, trySend fails only on a closed channel, and its result is
        // ignored.
        channel.trySend(path)
    }
}
