package ru.garsario.garsario.feature.chats.ui.media.editor

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Where the photo sits in the editor stage: pan/zoom plus the stage size. */
internal class StageState {
    var zoom by mutableFloatStateOf(1f)
    var panX by mutableFloatStateOf(0f)
    var panY by mutableFloatStateOf(0f)

    /** Stage size in px. Zero until first layout. */
    var width by mutableFloatStateOf(0f)
    var height by mutableFloatStateOf(0f)

    fun reset() {
        zoom = 1f
        panX = 0f
        panY = 0f
    }

    /** The mapping at the current transform, or null before layout. */
    fun fit(bitmap: Bitmap, g: EditGeometry): StageFit? {
        // Width and height stay zero until first layout, so there is no stage to map onto yet and
        // callers get null instead of a fit.
        if (width <= 0f || height <= 0f) return null
        return PhotoGeometry.fit(bitmap.width, bitmap.height, g, width, height, zoom, panX, panY)
    }

    /** The source-pixel point under the centre of the fitted frame, clamped to
     *  the stage, or null before layout. */
    fun centerSource(bitmap: Bitmap, g: EditGeometry): NPoint? {
        val f = fit(bitmap, g) ?: return null
        // The centre is clamped so a frame panned partly off-stage still gives a visible point:
        // left -600 and right 200 give -200, which clamps to 0.
        val cx = ((f.left + f.right) / 2f).coerceIn(0f, width)
        val cy = ((f.top + f.bottom) / 2f).coerceIn(0f, height)
        return f.toSource(cx, cy, bitmap.width, bitmap.height)
    }

}
