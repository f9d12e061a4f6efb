/*
 * Suspends while animating the offset back to 0f with Animatable's default spec.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun resetSwipeOffset(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
