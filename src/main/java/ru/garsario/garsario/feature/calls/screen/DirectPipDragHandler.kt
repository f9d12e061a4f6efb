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

internal suspend fun PointerInputScope.directPipDragHandler(
    pos: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    currentCorners: State<List<Offset>>,
    corner: MutableIntState,
) {
    // On release, the nearest corner is found by squared distance, which orders corners the same
    // way without a square root. Empty corners make minBy throw.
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
                // corner is set before the launch, so animateToCorner reads the new index.
                animateToCorner(pos, corners, corner)
            }
        },
        onDrag = { change, pan ->
            change.consume()
            scope.launch {
                // snapTo cancels a running corner animation, so a new drag takes over at once.
                clampDragSnap(pos, pan, currentCorners)
            }
        },
    )
}
