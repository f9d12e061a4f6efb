package ru.garsario.garsario.core.calls.engine

/**
 * Остановить демонстрацию экрана и, если медиа не закрыты и камера не на паузе,
 * снова запустить захват камеры.
 */
internal fun WebRtcBackend.stopScreenSharingCore(media: WebRtcBackend.WebRtcLocalMedia) {
    val s = media.screen ?: return
    // Cleared before closing, so a repeated call returns early above.
    media.screen = null
    media.closeScreen(s)
    if (!media.disposed && !media.cameraCapturePaused) {
        try {
            media.camera?.effectsProcessor?.setCaptureEnabled(media.cameraVideoEnabled)
            // The camera always restarts at 1280x720, 30 fps, whatever format it had before.
            media.camera?.capturer?.startCapture(1280, 720, 30)
        } catch (e: Throwable) {
            log.add("камера после демонстрации не восстановилась: $e")
            // If the restart fails, the camera is dropped completely rather than left
            // half-running.
            media.camera?.let { cam -> media.closeCamera(cam, false) }
            media.camera = null
        }
    }
}
