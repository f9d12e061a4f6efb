/*
 * Springs the position to the selected corner with a default spring, but does nothing while
 * resizing is set. The index is read once, when the animation starts.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun cornerSnapAnimation(
    pos: Animatable<Offset, AnimationVector2D>,
    corners: List<Offset>,
    resizing: MutableState<Boolean>,
    corner: MutableIntState,
) {
    // Пока идёт изменение размера, окно в угол не возвращаем
    if (!resizing.value) {
        pos.animateTo(
            corners[corner.intValue],
            spring()
        )
    }
}
