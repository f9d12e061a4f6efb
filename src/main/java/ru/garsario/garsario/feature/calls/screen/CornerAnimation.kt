/*
 * Springs the animated position to the corner at the shared index, which must lie inside the
 * corner list or indexing throws.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

internal suspend fun animateToCorner(
    pos: Animatable<Offset, AnimationVector2D>,
    corners: List<Offset>,
    corner: MutableIntState,
) {
    pos.animateTo(
        corners[corner.intValue],
        spring()
    )
}
