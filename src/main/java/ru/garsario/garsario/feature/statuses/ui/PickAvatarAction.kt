/*
 * Wraps pickAvatar as a no-argument function, forwarding the bounds callback, avatar anchor and
 * pick callback captured at construction.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103

private class PickAvatarAction(
    private val onPickBounds: (IntRect) -> Unit,
    private val avatarAnchor: FloatingContextAnchor103,
    private val onPick: () -> Unit,
) : () -> Unit {
    override fun invoke() = pickAvatar(onPickBounds, avatarAnchor, onPick)
}
