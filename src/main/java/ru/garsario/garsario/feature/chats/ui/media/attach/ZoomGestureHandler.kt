/*
 * Applies pinch zoom to the camera. Each transform event multiplies the current zoom value by the
 * gesture's scale factor, clamps the product to the camera's reported range, stores it and sends
 * the stored value to the camera control.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ZoomGestureHandler(
    private val cameraState: MutableState<Camera?>,
    private val zoomState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, _, zoom, _ ->
            val camera = readCamera(cameraState)
            if (camera != null) {
                // Before the camera reports its zoom state this is null, and the event is skipped.
                val zoomState = camera.cameraInfo.zoomState.value
                if (zoomState != null) {
                    // Example: current 2.0 and a 1.5 pinch give 3.0, which a maximum of 2.5 clamps
                    // to 2.5.
                    writeZoom(
                        this@ZoomGestureHandler.zoomState,
                        (readZoom(this@ZoomGestureHandler.zoomState) * zoom)
                            .coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio),
                    )
                    camera.cameraControl.setZoomRatio(readZoom(this@ZoomGestureHandler.zoomState))
                }
            }
        }
    }
}
