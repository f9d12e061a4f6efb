/*
 * Pairs a graphics layer that holds the captured backdrop with its on-screen position and the root
 * view that owns it. Both are Compose snapshot state, so anything reading them during composition
 * or drawing updates when they change.
 */
package ru.garsario.garsario.ui

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Backdrop capture layer with its on-screen position and owning root view.
 */
class GlassBackdrop088(
    val layer: GraphicsLayer,
    ownerRoot: View? = null,
) {
    /**
     * Starts at Offset.Zero until a caller assigns a position.
     */
    var position by mutableStateOf(Offset.Zero)
    /**
     * Starts as the constructor argument, which may be null, and can be changed from outside only
     * through bindRoot093.
     */
    var ownerRoot by mutableStateOf<View?>(ownerRoot)
        private set

    /**
     * Replaces any earlier root unconditionally; binding the same view twice is harmless.
     */
    fun bindRoot093(root: View) { ownerRoot = root }
}
