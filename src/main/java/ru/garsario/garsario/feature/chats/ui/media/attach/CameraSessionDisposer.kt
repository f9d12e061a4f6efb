/*
 * Tears down a camera session when its Compose effect is disposed: marks the shared lifetime
 * inactive, removes the lifecycle observer, closes any recording, releases the bound camera and
 * deletes the pending capture file unless the lifetime is marked delivered.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

private class CameraSessionDisposer(
    private val lifetime: CameraLifetime,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recordingState: MutableState<Recording?>,
    private val boundState: MutableState<CameraBinding?>,
    private val pendingState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifetime.active = false
        owner.lifecycle.removeObserver(observer)
        // Each safe call skips its step when no recording or binding is held.
        recordingState.value?.close()
        boundState.value?.release()
        // An undelivered capture is discarded.
        if (!lifetime.delivered) {
            pendingState.value?.delete()
        }
    }
}
