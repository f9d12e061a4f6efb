package ru.garsario.garsario.feature.profile.ui

import androidx.compose.ui.Modifier
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103

internal class AvatarPicker(
    private val show: () -> Unit,
    private val anchor: FloatingContextAnchor103,
) {
    /**
     * Computed on every read, so it always reflects the anchor's current modifier.
     */
    val anchorModifier: Modifier get() = anchor.modifier
    fun open() = show()
}
