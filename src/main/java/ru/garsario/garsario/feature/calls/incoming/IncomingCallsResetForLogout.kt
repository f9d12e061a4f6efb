package ru.garsario.garsario.feature.calls.incoming

import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

/** Очистка хранилища при выходе: при наличии фенса — через него. Ошибки
 *  проглатываются. */
internal suspend fun resetStoreForLogout(fence: SessionCleanupFence?, calls: IncomingCalls) {
    try {
        // Catching Throwable also swallows CancellationException, so a cancelled logout still
        // returns normally.
        if (fence == null) calls.store.clear() else fence.run { calls.store.clear() }
    } catch (_: Throwable) {}
}
