/*
 * Ends a camera scan session when its Compose effect is disposed. It marks the shared flag as
 * disposed, removes the analyzer, unbinds the preview and analysis use cases from the provider if
 * one is set, and detaches the preview surface. It then reports a null camera through the current
 * callback and shuts down the analysis executor.
 */
package ru.garsario.garsario.feature.devices.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService

internal class CameraDisposableEffect(
    private val disposed: Ref.BooleanRef,
    private val analysis: ImageAnalysis,
    private val scope: DisposableEffectScope,
    private val preview: Preview,
    private val executor: ExecutorService,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val onCameraNow: State<(Nothing?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // This is set first, so any code sharing the same Ref sees the session as ended before
        // teardown goes on.
        disposed.element = true
        analysis.clearAnalyzer()
        // Errors while unbinding are ignored.
        runCatching { provider.element?.unbind(preview, analysis) }
        preview.setSurfaceProvider(null)
        onCameraNow.value.invoke(null)
        executor.shutdown()
    }
}
