/*
 * Moves the position by a drag delta at once, keeping it inside the box spanned by the current
 * corner offsets.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceIn

internal suspend fun clampDragSnap(
    pos: Animatable<Offset, AnimationVector2D>,
    drag: Offset,
    currentCorners: State<List<Offset>>,
) {
    val corners = currentCorners.value
    val newPos = pos.value + drag
    // minOf and maxOf throw on empty corners. With corner x values 16 and 300, a new x of 320
    // becomes 300.
    val nx = newPos.x.coerceIn(corners.minOf { it.x }, corners.maxOf { it.x })
    val ny = newPos.y.coerceIn(corners.minOf { it.y }, corners.maxOf { it.y })
    pos.snapTo(Offset(nx, ny))
}
