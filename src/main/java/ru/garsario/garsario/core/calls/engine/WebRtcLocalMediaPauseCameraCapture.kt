/*
 * Pauses camera capture; returns true if it is already paused, and false when the media is
 * disposed or a step throws.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun WebRtcBackend.WebRtcLocalMedia.pauseCameraCapture(backend: WebRtcBackend): Boolean {
    if (disposed) return false
    if (cameraCapturePaused) return true
    return runCatching {
        camera?.effectsProcessor?.setCaptureEnabled(false)
        if (screen == null) camera?.capturer?.stopCapture()
        cameraCapturePaused = true
        true
    }.getOrElse {
        // Rolls the effects flag back to its usual value, which is on only with camera video
        // enabled and no screen share.
        camera?.effectsProcessor?.setCaptureEnabled(cameraVideoEnabled && screen == null)
        backend.log.add("камера не приостановилась: $it")
        false
    }
}
