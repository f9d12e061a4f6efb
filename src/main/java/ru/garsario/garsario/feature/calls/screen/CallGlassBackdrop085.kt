/*
 * Pairs a graphics layer recorded from a backdrop source with that source's root position, which
 * glass panels subtract their own position from to align the backdrop.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

class CallGlassBackdrop085(
    val source: GraphicsLayer,
) {
    var position by mutableStateOf(Offset.Zero)
}
