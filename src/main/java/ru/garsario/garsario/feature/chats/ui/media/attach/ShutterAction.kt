/*
 * Packages the camera screen's shutter inputs into a no-argument function object, so it fits
 * wherever a () -> Unit is expected. Each call forwards all sixteen held references to shutter.
 * State holders are passed as references, so shutter can read and write their values at the moment
 * of the press.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import java.util.concurrent.Executor

/**
 * The two State-wrapped lambdas are read at call time, so a replaced file factory or capture
 * callback takes effect without rebuilding this action.
 */
private class ShutterAction(
    private val context: Context,
    private val microphone: ManagedActivityResultLauncher<String, Boolean>,
    private val recording: MutableState<Recording?>,
    private val working: MutableState<Boolean>,
    private val video: MutableState<Boolean>,
    private val executor: Executor,
    private val capture: MutableState<VideoCapture<Recorder>?>,
    private val latestNewFile: State<(Boolean) -> File>,
    private val error: MutableState<String?>,
    private val previewView: MutableState<PreviewView?>,
    private val lifetime: CameraLifetime,
    private val startedAt: MutableLongState,
    private val pending: MutableState<File?>,
    private val image: MutableState<ImageCapture?>,
    private val flash: MutableState<Boolean>,
    private val latestCaptured: State<(Boolean) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match shutter's parameter list exactly.
        shutter(
            context,
            microphone,
            recording,
            working,
            video,
            executor,
            capture,
            latestNewFile,
            error,
            previewView,
            lifetime,
            startedAt,
            pending,
            image,
            flash,
            latestCaptured,
        )
    }
}
