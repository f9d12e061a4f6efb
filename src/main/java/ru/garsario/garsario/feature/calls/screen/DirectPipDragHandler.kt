/*
 * Handles drags on the floating window, where moving and resizing share the position, corner index
 * and corner list. The function moves it, snapping each step into the corner box and springing to
 * the nearest corner on release. The class resizes it from a handle, flagging resizing for the
 * gesture, turning diagonal drag into width and animating the position within the container.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

internal suspend fun PointerInputScope.directPipDragHandler(
    pos: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    currentCorners: State<List<Offset>>,
    corner: MutableIntState,
) {
    detectDragGestures(
        onDragEnd = {
            val corners = currentCorners.value
            val currentPosition = pos.value
            val nearestIndex = corners.indices.minBy { index ->
                val target = corners[index]
                (target - currentPosition).getDistanceSquared()
            }
            corner.intValue = nearestIndex
            scope.launch {
                // The corner list read at release is passed in, so a later change to the corner
                // state does not redirect this animation.
                animateToCorner(pos, corners, corner)
            }
        },
        onDrag = { change, pan ->
            change.consume()
            scope.launch {
                // Each drag step launches its own snap, which reads the corners again, so the
                // clamp box follows the latest state.
                clampDragSnap(pos, pan, currentCorners)
            }
        },
    )
}

/**
 * upper selects the handle edge. pipWidth and the container sizes are treated as dp and converted
 * to px where positions need it.
 */
internal class DirectPipDragHandler(
    private val resizing: MutableState<Boolean>,
    private val currentCorners: State<List<Offset>>,
    private val pos: Animatable<Offset, AnimationVector2D>,
    private val corner: MutableIntState,
    private val upper: Boolean,
    private val maxPipWidth: Float,
    private val density: Density,
    private val scope: CoroutineScope,
    private val pipWidth: MutableFloatState,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val bottomInset: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onDragEnd only records the nearest corner and clears resizing, which is the flag
        // cornerSnapAnimation checks. No animation starts here.
        detectDragGestures(
            onDragStart = { resizing.value = true },
            onDragEnd = {
                // Snap to the corner closest to the current position
                val snapped = currentCorners.value.indices.minBy { i ->
                    (currentCorners.value[i] - pos.value).getDistanceSquared()
                }
                corner.intValue = snapped
                resizing.value = false
            },
            onDragCancel = { resizing.value = false },
        ) { change, drag ->
            change.consume()
            // Resize along the 96:136 diagonal; the sign depends on which edge holds the handle
            val dragDelta = if (upper) drag.x - drag.y * 96f / 136f else -drag.x + drag.y * 96f / 136f
            val oldWidth = pipWidth.floatValue.coerceIn(minOf(80f, maxPipWidth), maxPipWidth)
            // Drag pixels become width through density times two, so at density 2 a 40 px drag
            // adds 10 dp. The lower bound never exceeds maxPipWidth.
            pipWidth.floatValue = (oldWidth + dragDelta / (density * 2f)).coerceIn(minOf(80f, maxPipWidth), maxPipWidth)
            val widthDelta = (pipWidth.floatValue - oldWidth) * density
            val targetPos = pos.value + if (upper) {
                // Height follows width at 136/96, so moving up by the height gain keeps the bottom
                // edge still: 96 px wider moves it up 136 px.
                Offset(0f, -widthDelta * 136f / 96f)
            } else {
                Offset(-widthDelta, 0f)
            }
            val margin = with(density) { PIP_MARGIN.toPx() }
            val maxX = with(density) { (containerWidth - pipWidth.floatValue).dp.toPx() } - margin
            val maxY = with(density) { (containerHeight - bottomInset - pipWidth.floatValue * 136f / 96f).dp.toPx() } - margin
            scope.launch {
                pos.animateTo(
                    Offset(targetPos.x.coerceIn(margin, maxX), targetPos.y.coerceIn(margin, maxY)),
                    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = Offset.VisibilityThreshold),
                )
            }
        }
    }
}
