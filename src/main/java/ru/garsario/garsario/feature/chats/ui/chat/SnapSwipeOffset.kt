/*
 * Sets the offset to next at once, without animation, cancelling any animation running on it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSwipeOffset(offset: Animatable<Float, AnimationVector1D>, next: Float) {
    offset.snapTo(next)
}
