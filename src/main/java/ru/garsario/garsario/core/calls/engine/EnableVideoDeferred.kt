package ru.garsario.garsario.core.calls.engine

/** Включает видео в корутине движка. */
internal suspend fun GroupCallEngine.enableVideoDeferred() {
    // A suspend wrapper, so enabling video can run as engine coroutine work.
    enableVideoNow()
}
