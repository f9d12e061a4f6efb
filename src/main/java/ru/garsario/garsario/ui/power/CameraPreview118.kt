/*
 * Combines camera state and preview stream state into one ready flag, which both LiveData sources
 * recompute through a shared observer. The returned function detaches both sources and reports
 * false, only on its first call.
 */
package ru.garsario.garsario.ui.power

import androidx.camera.core.CameraState
import androidx.camera.view.PreviewView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun observeCameraPreview118(
    camera: LiveData<CameraState>?,
    preview: LiveData<PreviewView.StreamState>?,
    changed: (ready: Boolean) -> Unit,
): () -> Unit {
    var observing = true
    val observer = Observer<Any?> {
        if (!observing) return@Observer
        val cameraState = camera?.value
        changed(
            cameraState?.type == CameraState.Type.OPEN &&
                cameraState.error == null &&
                preview?.value == PreviewView.StreamState.STREAMING,
        )
    }
    camera?.observeForever(observer)
    preview?.observeForever(observer)
    // Reports immediately, so null sources still yield an initial false.
    observer.onChanged(null)
    return {
        if (observing) {
            observing = false
            camera?.removeObserver(observer)
            preview?.removeObserver(observer)
            changed(false)
        }
    }
}
