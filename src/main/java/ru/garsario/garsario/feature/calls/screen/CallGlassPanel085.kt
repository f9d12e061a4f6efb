/*
 * Renders call-screen glass. A source modifier records its content into a shared layer and tracks
 * its root position. Each panel clips to its shape, draws that layer behind itself when the live
 * backdrop is available, then draws a tint, edges and its content. Helpers pick control colours,
 * and the button tint's alpha is raised until contrast holds.
 */
package ru.garsario.garsario.feature.calls.screen

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.GlassAccessibility089
import ru.garsario.garsario.ui.drawGlassBackdrop089
import ru.garsario.garsario.ui.drawGlassEdges086
import ru.garsario.garsario.ui.glassBackdropAvailable089

/**
 * Position updates on each layout pass and recording happens during draw, so the layer holds the
 * last drawn frame. Drawing the layer afterwards is what puts the recorded content on screen.
 */
internal fun Modifier.callGlassSource085(backdrop: CallGlassBackdrop085): Modifier =
    onGloballyPositioned { backdrop.position = it.positionInRoot() }
        .drawWithContent {
            backdrop.source.record {
                this@drawWithContent.drawContent()
            }
            drawLayer(backdrop.source)
        }

/**
 * Example: api 31 without video gives alpha 0.24, while api 30 or any video call gives 0.35.
 */
internal fun callGlassTint085(api: Int, video: Boolean): Color =
    Color(0xFF30343A).copy(alpha = if (api >= 31 && !video) 0.24f else 0.35f)

/**
 * Priority order is explicit background, then highlight, then the active colour, else an inactive
 * fill that is fully opaque only when opaque is true.
 */
internal fun callControlColor089(
    active: Boolean,
    background: Color? = null,
    highlight: Color? = null,
    opaque: Boolean = false,
): Color = background
    ?: highlight
    ?: if (active) CallColors.controlOn
    else Color(0xFF454950).copy(alpha = if (opaque) 1f else 0.72f)

internal fun callButtonGlassTint091(tint: Color, available: Boolean, opaque: Boolean): Color {
    if (!available || opaque) return tint.copy(alpha = 1f)
    val foreground = callButtonForeground091(tint)
    // Returns the first alpha in this ascending list that passes the checks, so the most
    // transparent passing tint wins. If none passes, the tint becomes opaque.
    return listOf(0.36f, 0.44f, 0.52f, 0.60f, 0.68f, 0.76f, 0.84f, 0.92f, 0.96f)
        .firstNotNullOfOrNull { alpha ->
            val candidate = tint.copy(alpha = alpha)
            candidate.takeIf { base ->
                listOf(Color.White, Color.Black).all { surface ->
                    val compositedSurface = base.compositeOver(surface)
                    listOf(0f, CALL_GLASS_LIGHT_ALPHA_092).all { high ->
                        val adjacent = Color.White.copy(alpha = high).compositeOver(compositedSurface)
                        // A candidate must reach contrast 3.0 over white and black surfaces, both
                        // with and without the light overlay, which makes four cases.
                        contrastRatio(foreground.compositeOver(adjacent), adjacent) >= 3.0
                    }
                }
            }
        }
        ?: tint.copy(alpha = 1f)
}

/**
 * Uses white unless white falls below 3:1 against the opaque tint lightened by the glass light
 * overlay.
 */
internal fun callButtonForeground091(tint: Color): Color {
    val fill = tint.copy(alpha = 1f)
    val adjacentSurface = Color.White.copy(alpha = CALL_GLASS_LIGHT_ALPHA_092).compositeOver(fill)
    return if (contrastRatio(Color.White, adjacentSurface) >= 3.0) Color.White else CallColors.controlIconOnWhite
}

internal fun Modifier.callGlassPanel085(
    shape: Shape,
    backdrop: CallGlassBackdrop085?,
    blurred: GraphicsLayer,
    position: () -> Offset,
    video: Boolean,
    texture: ImageBitmap? = null,
    accessibility: GlassAccessibility089 = GlassAccessibility089(),
): Modifier = clip(shape).drawWithContent {
    val live = backdrop != null && glassBackdropAvailable089(
        Build.VERSION.SDK_INT,
        backdrop.source.size.width,
        backdrop.source.size.height,
        accessibility,
        video,
    )
    if (live) {
        drawGlassBackdrop089(
            backdrop!!.source,
            blurred,
            backdrop.position - position(),
            shape,
            accessibility.reduceMotion,
        )
    }
    drawRect(
        when {
            accessibility.opaque -> Color(0xFF30343A)
            // Without the live backdrop the tint uses a fixed 0.72 alpha, and the opaque setting
            // overrides both branches.
            !live -> Color(0xFF30343A).copy(alpha = 0.72f)
            else -> callGlassTint085(Build.VERSION.SDK_INT, video)
        },
    )
    if (!accessibility.opaque) drawGlassEdges086(shape)
    drawContent()
}

internal const val CALL_GLASS_LIGHT_ALPHA_092 = 0.14f
