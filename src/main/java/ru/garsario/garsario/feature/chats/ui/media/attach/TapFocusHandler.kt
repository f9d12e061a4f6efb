/*
 * Turns taps on the camera preview into tap-to-focus. Each tap offset is mapped to a metering
 * point through the PreviewView's factory and sent to the camera's focus-and-metering control.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapFocusHandler(
    private val previewViewState: MutableState<PreviewView?>,
    private val cameraState: MutableState<Camera?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val view = readPreviewView(previewViewState) ?: return@detectTapGestures
            val camera = readCamera(cameraState)
            if (camera != null) {
                camera.cameraControl.startFocusAndMetering(
                    FocusMeteringAction.Builder(
                        view.meteringPointFactory.createPoint(offset.x, offset.y),
                    ).build(),
                )
            }
        }
    }
}
