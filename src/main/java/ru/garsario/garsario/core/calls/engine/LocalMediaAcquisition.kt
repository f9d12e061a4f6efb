package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Acquire local media under a NonCancellable window, so teardown can't race it and
 * orphan a disposed-but-recording mic/camera. If acquisition fails or is cancelled
 * after the media was created, dispose the created media.
 */
internal suspend fun acquireLocalMedia(
    dispatcher: CoroutineDispatcher,
    open: suspend () -> RtcLocalMedia,
): RtcLocalMedia {
    var leaked: RtcLocalMedia? = null
    try {
        return withContext(dispatcher + NonCancellable) {
            // Recorded as soon as open returns, so the catch below can dispose it.
            open().also { leaked = it }
        }
    } catch (t: Throwable) {
        // Disposal errors are swallowed so the original throwable is the one rethrown.
        leaked?.let { runCatching { it.dispose() } }
        throw t
    }
}
