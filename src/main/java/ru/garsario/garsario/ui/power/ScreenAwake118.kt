/*
 * Keeps a view's screen on while its lifecycle is resumed. Every binding on one view shares the
 * lease set stored in its tag, so the earlier keepScreenOn value is restored only after the last
 * lease ends. The composable ties a binding to composition, and two pure predicates decide when
 * capture or a video call needs one.
 */
package ru.garsario.garsario.ui.power

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.garsario.garsario.R

fun bindScreenAwake118(
    view: View,
    lifecycle: Lifecycle,
): () -> Unit {
    // Reusing the tagged instance stops separate bindings from overwriting each other's flag.
    val leases = (view.getTag(R.id.screen_awake_118_leases) as? ScreenAwakeLeases118)
        ?: ScreenAwakeLeases118(
            read = { view.keepScreenOn },
            write = { view.keepScreenOn = it },
        ).also { view.setTag(R.id.screen_awake_118_leases, it) }
    var release: (() -> Unit)? = null
    fun update() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Acquires at most once per binding, so repeated resumed events keep one lease.
            if (release == null) release = leases.acquire()
        } else {
            release?.invoke()
            release = null
        }
    }
    val observer = LifecycleEventObserver { _, _ -> update() }
    lifecycle.addObserver(observer)
    update()
    return {
        lifecycle.removeObserver(observer)
        release?.invoke()
        release = null
    }
}

@Composable
fun KeepScreenAwake118(enabled: Boolean = true) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(view, lifecycle, enabled) {
        // When enabled changes, the effect restarts and disposes the earlier binding.
        val release: () -> Unit = if (enabled) bindScreenAwake118(view, lifecycle) else { {} }
        onDispose { release() }
    }
}

fun captureAwake118(
    cameraReady: Boolean,
    recording: Boolean,
    previewPlaying: Boolean,
    blocked: Boolean,
): Boolean = !blocked && (cameraReady || recording || previewPlaying)

fun videoCallAwake118(
    active: Boolean,
    screenOpen: Boolean,
    localVideoVisible: Boolean,
    remoteVideoVisible: Boolean,
    onHold: Boolean,
): Boolean = active && screenOpen && !onHold && (localVideoVisible || remoteVideoVisible)
