/*
 * Draws a restrained white rim along the outline of any Compose shape, scaled by an intensity
 * factor. Both passes share one outline and a gradient running diagonally from the top-left to the
 * bottom-right corner, so the edge is brightest at the start and dims in the middle. A wide, faint
 * 5 dp band is painted first, and a 0.8 dp brighter line is painted over it.
 */
package ru.garsario.garsario.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Restrained optical edge drawn along the shape's outline. */
fun DrawScope.drawGlassEdges086(shape: Shape, intensity: Float = 1f) {
    // Skips drawing for an empty size, such as before layout, or for zero or negative intensity.
    if (size.minDimension <= 0f || intensity <= 0f) return
    // Clamping caps the alpha: an intensity of 2 still gives a peak rim alpha of 0.42, not 0.84.
    val amount = intensity.coerceIn(0f, 1f)
    val outline = shape.createOutline(size, layoutDirection, this)
    // Wide, nearly invisible band first, then a thin brighter rim.
    drawOutline(
        outline = outline,
        brush = Brush.linearGradient(
            listOf(White.copy(alpha = 0.12f * amount), White.copy(alpha = 0.015f * amount), White.copy(alpha = 0.045f * amount)),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        ),
        style = Stroke(width = 5f.dp.toPx()),
    )
    // Drawn second so it sits on top of the wide band. At intensity 0.5 its alphas become 0.21,
    // 0.04 and 0.10.
    drawOutline(
        outline = outline,
        brush = Brush.linearGradient(
            listOf(White.copy(alpha = 0.42f * amount), White.copy(alpha = 0.08f * amount), White.copy(alpha = 0.20f * amount)),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        ),
        style = Stroke(width = 0.8f.dp.toPx()),
    )
}
