/*
 * Turns raw pointer input on the tree graph into pan and zoom steps and a fling velocity on
 * release. Each gesture calls onStart on the first down, then sums zoom and pan until their motion
 * passes the touch slop. From then on every event's own change goes to onGesture, and moved
 * pointers are consumed. Only the first finger's positions feed the VelocityTracker, and onEnd
 * gets Velocity.Zero unless the gesture passed slop, stayed single-finger and was not consumed
 * elsewhere.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs

/**
 * Жесты графа с инерцией. [onGesture] — центроид, панорама, шаг зума;
 * [onEnd] — скорость отпускания, но только если жест прошёл порог касания,
 * был однопальцевым и не был перехвачен.
 */
internal suspend fun PointerInputScope.detectTreeGestures(
    onStart: () -> Unit,
    onGesture: (centroid: Offset, pan: Offset, zoom: Float) -> Unit,
    onEnd: (velocity: Velocity) -> Unit,
) {
    awaitEachGesture {
        // The gesture starts even when the down was already consumed by another handler.
        val down = awaitFirstDown(requireUnconsumed = false)
        onStart()
        val tracker = VelocityTracker()
        tracker.addPosition(down.uptimeMillis, down.position)
        val slop = viewConfiguration.touchSlop
        var pastTouchSlop = false
        var multitouch = false
        var zoom = 1f
        var pan = Offset.Zero
        var canceled: Boolean
        do {
            val event = awaitPointerEvent()
            // Any consumed change cancels the gesture: the loop stops and no fling velocity is
            // reported.
            canceled = event.changes.any { it.isConsumed }
            if (!canceled) {
                if (event.changes.count { it.pressed } > 1) multitouch = true
                val zoomChange = event.calculateZoom()
                val panChange = event.calculatePan()
                if (!pastTouchSlop) {
                    zoom *= zoomChange
                    pan += panChange
                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    // Zoom is measured in pixels so it can be compared with the slop. For example,
                    // a summed zoom of 1.1 over a centroid size of 200 px gives 0.1 × 200 = 20 px.
                    val zoomMotion = abs(1 - zoom) * centroidSize
                    if (zoomMotion > slop || pan.getDistance() > slop) pastTouchSlop = true
                }
                if (pastTouchSlop) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // Events with no movement are skipped so onGesture never sees an empty step.
                    if (zoomChange != 1f || panChange != Offset.Zero) {
                        onGesture(centroid, panChange, zoomChange)
                    }
                    event.changes.forEach {
                        if (it.positionChanged()) it.consume()
                    }
                }
                // В трекер идёт только первый палец, пока он прижат.
                event.changes.find { it.id == down.id && it.pressed }?.let {
                    tracker.addPosition(it.uptimeMillis, it.position)
                }
            }
        } while (!canceled && event.changes.any { it.pressed })
        // A second finger at any point in the gesture disables the fling, even after it lifts.
        val live = pastTouchSlop &&
            !canceled &&
            !multitouch
        onEnd(if (live) tracker.calculateVelocity() else Velocity.Zero)
    }
}
