package ru.garsario.garsario.core.calls.engine

/** Через delayMs пытается восстановить соединение с участником. */
internal suspend fun GroupCallEngine.watchPeer(delayMs: Long, userId: String) {
    kotlinx.coroutines.delay(delayMs)
    // Recovery runs only after the full delay; cancelling during the wait skips it.
    recoverPeer(userId)
}
