/*
 * Forwards MediaProjection events to the call's screen share: when the projection stops, onStopped
 * ends the share. A resize of the captured content is scaled with screenOutputSize and applied at
 * 15 fps in a block queued with backend.later(0). The block applies only while media still holds a
 * screen whose capturer is the one capturerProvider returns. If the capture format cannot be
 * changed, the error is logged and the share ends.
 */
package ru.garsario.garsario.core.calls.engine

import android.media.projection.MediaProjection

import org.webrtc.ScreenCapturerAndroid

/**
 * Stops screen sharing when the projection ends and rescales the capture
 * when the captured content changes size.
 */
internal class ScreenSharingCallback(
    private val onStopped: () -> Unit,
    private val backend: WebRtcBackend,
    private val media: WebRtcBackend.WebRtcLocalMedia,
    private val capturerProvider: () -> ScreenCapturerAndroid,
) : MediaProjection.Callback() {
    override fun onStop() = onStopped()

    override fun onCapturedContentResize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        backend.later(0) {
            val screen = media.screen ?: return@later
            if (screen.capturer !== capturerProvider()) return@later
            // screen.width keeps the raw content width, while the capture format uses the scaled
            // size.
            screen.width = width
            val (capWidth, capHeight) = screenOutputSize(width, height)
            screen.source.adaptOutputFormat(capWidth, capHeight, 15)
            runCatching { capturerProvider().changeCaptureFormat(capWidth, capHeight, 15) }
                .onFailure {
                    backend.log.add("размер демонстрации: $it")
                    onStopped()
                }
        }
    }
}
