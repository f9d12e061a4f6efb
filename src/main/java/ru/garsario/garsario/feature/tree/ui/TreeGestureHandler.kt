/*
 * Turns pointer gestures on the tree canvas into viewport transform updates. Each pan and pinch
 * step is applied through the current viewport math and written to the shared view state. A fast
 * release launches a decay animation that keeps panning until it slows to rest or hits the pan
 * bounds. The fling job is kept in the one-slot array shared with the caller, so the next gesture
 * start can cancel it before touching the transform.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.tree.family.TreeViewportMath

/**
 * Pointer gesture handling for the tree canvas: pan, pinch-zoom, and decay fling.
 */
internal class TreeGestureHandler(
    private val fling: Array<Job?>,
    private val state: TreeViewState,
    private val currentMath: State<TreeViewportMath>,
    private val density: Double,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(pointerScope: PointerInputScope) {
                pointerScope.detectTreeGestures(
                    onGestureStart = { fling[0]?.cancel() },
                    onTransform = { centroid, pan, zoomDelta ->
                        val mm = currentMath.value
                        val t = state.transform
                        val zoomed = if (zoomDelta != 1f) mm.zoom(t, zoomDelta, centroid.x, centroid.y) else t
                        state.set(mm.pan(zoomed, pan.x, pan.y))
                    },
                    onFlingStart = velocity@{ v ->
                        // Slow releases (below 50 dp/s) don't start a fling.
                        if (hypot(v.x.toDouble(), v.y.toDouble()).toFloat() < 50.0 * density) {
                            return@velocity
                        }
                        fling[0] = scope.launch {
                            val anim = AnimationState(
                                typeConverter = Offset.VectorConverter,
                                initialValue = Offset.Zero,
                                initialVelocity = Offset(v.x, v.y),
                            )
                            // The animation value is the total offset travelled from zero, so each
                            // frame pans only by the change since the previous frame; for example,
                            // values of 10 then 25 pan by 10 and then 15.
                            var lastV = Offset.Zero
                            // A friction multiplier above 1 makes the fling slow down faster than
                            // the default decay.
                            anim.animateDecay(exponentialDecay(frictionMultiplier = 2.67f), sequentialAnimation = false) {
                                val dv = value - lastV
                                lastV = value
                                val before = state.transform
                                val after = currentMath.value.pan(before, dv.x, dv.y)
                                state.set(after)
                                if (after == before) cancelAnimation() // bounds clamp: stop at the edge
                            }
                        }
                    },
                )
    }
}
