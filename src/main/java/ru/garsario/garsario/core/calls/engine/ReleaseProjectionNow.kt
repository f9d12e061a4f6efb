package ru.garsario.garsario.core.calls.engine

/**
 * Останавливает демонстрацию экрана у локального медиа, а затем в сервисе звонка;
 * сервис останавливается в любом случае.
 */
internal suspend fun GroupCallEngine.releaseProjectionNow(media: RtcLocalMedia?) {
    try {
        media?.stopScreenSharing()
    } catch (e: Throwable) {
        log.add("очистка демонстрации при завершении: $e")
    } finally {
        // In finally, so the service stops even when the local cleanup throws.
        callService.stopScreenSharing()
    }
}
