/*
 * Rescales the active screen share when the device configuration changes, such as on rotation, but
 * only below API 34 (Android 14). It reads the raw size from media.screenSize(), reduces it with
 * screenOutputSize, and queues the update on the backend with later(0). The queued block sets the
 * source's output format and the capturer's capture format at 15 fps. If the capture format cannot
 * be changed, the error is logged and the share ends through onStopped.
 */
package ru.garsario.garsario.core.calls.engine

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Build

import org.webrtc.ScreenCapturerAndroid

/**
 * Rescales the screen capture on configuration changes (such as rotation)
 * on Android versions before 14.
 */
internal class ScreenConfigurationCallback(
    private val media: WebRtcBackend.WebRtcLocalMedia,
    private val backend: WebRtcBackend,
    private val capturerProvider: () -> ScreenCapturerAndroid,
    private val onStopped: () -> Unit,
) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val (rawWidth, rawHeight) = media.screenSize()
        val (width, height) = screenOutputSize(rawWidth, rawHeight)
        backend.later(0) {
            val screen = media.screen ?: return@later
            // The update is skipped if the share was stopped or its capturer replaced after this
            // block was queued.
            if (screen.capturer !== capturerProvider()) return@later
            screen.width = width
            screen.source.adaptOutputFormat(width, height, 15)
            runCatching { capturerProvider().changeCaptureFormat(width, height, 15) }
                .onFailure {
                    backend.log.add("поворот демонстрации: $it")
                    onStopped()
                }
        }
    }

    override fun onLowMemory() = Unit
}
