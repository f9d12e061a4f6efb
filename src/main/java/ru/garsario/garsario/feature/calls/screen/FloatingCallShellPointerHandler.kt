/*
 * Handles gestures on a floating dot. A touch landing within half of the dot's stored center is
 * claimed. A tap runs the current open callback. A drag past touch slop expands the menu, moves
 * the dot with the finger and highlights the enabled tile under it. On release after a drag, the
 * dot returns to rx, ry and the highlighted tile's index, if any, is passed to the current invoke
 * callback. The dot position, expanded and shots flags and hover index are state shared with the
 * caller.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FloatingCallShellPointerHandler(
    private val haptic: HapticFeedback,
    private val keyboard: SoftwareKeyboardController?,
    private val rx: Float,
    private val ry: Float,
    private val fx: MutableFloatState,
    private val fy: MutableFloatState,
    private val currentOpen: State<() -> Unit>,
    private val expanded: MutableState<Boolean>,
    private val half: Float,
    private val currentC: State<Offset>,
    private val currentCenters: State<List<Offset>>,
    private val shots: MutableState<Boolean>,
    private val currentEnabled: State<List<Boolean>>,
    private val hover: MutableIntState,
    private val currentInvoke: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = true)
            val p = down.position
            // A touch counts as on the dot when its distance to the dot center is at most half, so
            // with half 28 a touch 20 px away is claimed.
            val onDot = (p - Offset(fx.floatValue, fy.floatValue)).getDistance() <= half
            if (!onDot) return@awaitEachGesture
            down.consume()
            var armed = false
            // Dragging the dot opens the menu; the tile under the finger is highlighted.
            do {
                val event = awaitPointerEvent()
                // If an event carries no change for the first finger, the loop ends and the
                // release logic below runs at once.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!armed && (change.position - p).getDistance() > viewConfiguration.touchSlop) {
                    armed = true
                    expanded.value = true
                    keyboard?.hide()
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                if (change.pressed && armed) {
                    change.consume()
                    fx.floatValue = change.position.x
                    fy.floatValue = change.position.y
                    // Tile centers are offsets relative to currentC, so each is added to it before
                    // comparing, and the first tile within half wins.
                    val near = currentCenters.value.indexOfFirst { center ->
                        (change.position - (currentC.value + center)).getDistance() < half
                    }
                    // A disabled tile, or an index with no enabled entry, clears the highlight, so
                    // releasing there invokes nothing.
                    if (near >= 0 && currentEnabled.value.getOrNull(near) == true) {
                        if (hover.intValue != near) {
                            hover.intValue = near
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    } else { hover.intValue = -1 }
                }
            } while (change.pressed)
            if (armed) {
                // The index is read before hover is reset to -1, otherwise the chosen tile would
                // be lost.
                val idx = hover.intValue
                shots.value = true; expanded.value = false; hover.intValue = -1
                fx.floatValue = rx; fy.floatValue = ry
                if (idx >= 0) currentInvoke.value(idx)
            } else {
                currentOpen.value()
            }
        }
    }
}
