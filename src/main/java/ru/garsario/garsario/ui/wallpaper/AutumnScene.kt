package ru.garsario.garsario.ui.wallpaper

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Shared state of the Autumn wallpaper scene.
 * - [anchors]: anchor rects keyed by name.
 * - [viewport] / [messageViewport]: the scene and message list bounds.
 * - [overlays]: count of overlays currently shown.
 */
@Stable
class AutumnScene {
    /**
     * Backed by snapshot state, so composables reading these fields recompose when they change.
     */
    val anchors = mutableStateMapOf<String, Rect>()
    var viewport by mutableStateOf(Rect.Zero)
    /**
     * Null means no message list bounds have been reported.
     */
    var messageViewport by mutableStateOf<Rect?>(null)
    var overlays by mutableIntStateOf(0)
}
