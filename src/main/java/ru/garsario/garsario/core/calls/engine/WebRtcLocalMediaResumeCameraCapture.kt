/*
 * Undoes pauseCameraCapture: restarts capture at 1280x720, 30 fps, unless a screen share is
 * active, then clears the paused flag.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun WebRtcBackend.WebRtcLocalMedia.resumeCameraCapture(backend: WebRtcBackend): Boolean {
    if (disposed) return false
    if (!cameraCapturePaused) return true
    return runCatching {
        // Effects stay off while a screen share runs or camera video is disabled.
        camera?.effectsProcessor?.setCaptureEnabled(cameraVideoEnabled && screen == null)
        if (screen == null) camera?.capturer?.startCapture(1280, 720, 30)
        cameraCapturePaused = false
        true
    }.getOrElse {
        backend.log.add("камера не возобновилась: $it")
        false
    }
}
