/*
 * Snaps the animated offset straight to the shifted point, clamped into a rectangle bounded by
 * margin, without animating.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal suspend fun boundsClampSnap(
    pos: Animatable<Offset, AnimationVector2D>,
    shifted: Offset,
    margin: Float,
    right: Float,
    bottom: Float,
) {
    // Raising right to at least margin keeps the range valid: with margin 16 and right 10, x
    // becomes 16.
    val nx = shifted.x.coerceIn(margin, right.coerceAtLeast(margin))
    val ny = shifted.y.coerceIn(margin, bottom.coerceAtLeast(margin))
    pos.snapTo(Offset(nx, ny))
}
