/*
 * Receives the outcome of a camera switch: success stores the reported side, resets effect
 * processing and calls onChanged, while failure only logs.
 */
package ru.garsario.garsario.core.calls.engine

import org.webrtc.CameraVideoCapturer

/** По окончании переключения запоминаем фактическую сторону камеры и сбрасываем обработку эффектов. */
internal class CameraSwitchCallback(private val cam: WebRtcBackend.CameraParts, private val onChanged: () -> Unit, private val backend: WebRtcBackend) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        cam.setFront(isFrontCamera)
        cam.effectsProcessor.invalidate()
        // Both updates above run first, so the listener sees the new state.
        onChanged()
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        backend.log.add("камера не переключилась: $errorDescription")
    }
}
