/*
 * Tracks one gesture from first touch until every finger lifts. With one finger at scale up to
 * about 1, it may become a drag reported through dragCb. Otherwise, or when zoomed, it pinches or
 * pans the shared scale and offset. Nothing is consumed before the drag decision, and a second
 * finger cancels a running drag.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import kotlin.math.abs

private suspend fun AwaitPointerEventScope.handleZoomGestures(
    dragCb: androidx.compose.runtime.State<((Float) -> Unit)?>,
    dragEndCb: androidx.compose.runtime.State<(() -> Unit)?>,
    scale: androidx.compose.runtime.MutableFloatState,
    offset: MutableState<Offset>,
) {
    // With requireUnconsumed = false, the gesture starts even if a child already consumed the down
    // event.
    awaitFirstDown(requireUnconsumed = false)
    var horizontal = false
    var decided = false
    var pan = Offset.Zero
    var drag = 0f

    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }

        // Вертикальный свайп одним пальцем без зума — передаём накопленное смещение в dragCb.
        if (pressed == 1 && scale.floatValue <= 1.01f && dragCb.value != null) {
            val pan1 = event.calculatePan()
            if (!decided) {
                pan += pan1
                if (pan.getDistance() > viewConfiguration.touchSlop) {
                    // True when vertical travel beats horizontal by more than 1.5x. For example,
                    // pan (3, 20) gives 20 > 4.5, true, while pan (10, 12) gives 12 < 15, false.
                    // The choice then holds for the rest of the gesture.
                    horizontal = abs(pan.y) > abs(pan.x) * 1.5f
                    decided = true
                }
            }
            if (horizontal) {
                // drag totals movement after the decision, so dragCb gets the running
                // displacement, not each delta.
                drag += pan1.y
                dragCb.value?.invoke(drag)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } else {
            // Второй палец поверх жеста свайпа — откатываем перетаскивание (pinch-to-zoom).
            if (horizontal && pressed >= 2) {
                // Reporting 0 lets the caller snap back, and clearing the flag keeps dragEndCb
                // from firing later.
                dragCb.value?.invoke(0f)
                horizontal = false
                drag = 0f
            }
            if (pressed >= 2 || scale.floatValue > 1.01f) {
                val zoom = event.calculateZoom()
                val pan2 = event.calculatePan()
                val prevScale = scale.floatValue
                // For example, prevScale 3 with zoom 2 gives 6, which is clamped to 4.
                val newScale = (prevScale * zoom).coerceIn(1f, 4f)
                val centroid = event.calculateCentroid(useCurrent = false)
                val origin = if (centroid.isSpecified) {
                    // Measured from the view centre, the same reference point an offset of zero
                    // uses.
                    centroid - Offset(size.width / 2f, size.height / 2f)
                } else {
                    Offset.Zero
                }
                // Scales the offset about the pinch point so that point stays under the fingers.
                // With origin (100, 0), offset zero and scale 2 to 3, the result is (-50, 0) plus
                // the pan.
                val newOffset = origin - (origin - offset.value) * (newScale / prevScale) + pan2
                val clamped = clampOffset(newOffset, newScale, size.width.toFloat(), size.height.toFloat())
                // Горизонтальный пан одним пальцем, упёршийся в границу, не consume'им —
                // событие уходит дальше.
                val movedX = kotlin.math.abs(newOffset.x - clamped.x)
                val panHandledHorizontally =
                    pressed < 2 && movedX > 0.5f && kotlin.math.abs(pan2.x) > kotlin.math.abs(pan2.y)
                scale.floatValue = newScale
                // Scale never drops below 1, so zooming fully out always recentres.
                offset.value = if (newScale <= 1f) Offset.Zero else clamped
                if (!panHandledHorizontally) {
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
        }
    } while (event.changes.any { it.pressed })

    // Жест завершён — сообщаем о конце перетаскивания.
    if (horizontal) {
        dragEndCb.value?.invoke()
    }
}
