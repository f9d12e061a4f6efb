/*
 * Builds 24×24 vector icons for the media gallery, all drawn in solid black. Each icon is created
 * on first access through `lazy` and then reused. Line icons share `stroked`, which wraps a path
 * block in a black stroke with round caps and joins. Both stars come from one ten-vertex outline
 * in `star` and differ only in fill and stroke width. Share draws a stroked path plus three filled
 * circles from the `circle` extension.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Векторные иконки галереи (`ImageVector`). */
object GalleryIcons {

    val ChevronBack: ImageVector by lazy {
        stroked("ChevronBack", strokeWidth = 2.4f) {
            // Draws a "<" shape with its point at (7.5, 12) on the left edge of the shape, centred
            // vertically.
            moveTo(15f, 4.5f); lineTo(7.5f, 12f); lineTo(15f, 19.5f)
        }
    }

    val StarOutline: ImageVector by lazy { star(name = "GalleryStarOutline", filled = false) }

    val StarFilled: ImageVector by lazy { star(name = "GalleryStarFilled", filled = true) }

    /** Кнопка «поделиться»: три залитых круга и соединяющие их линии. */
    val Share: ImageVector by lazy {
        ImageVector.Builder(
            name = "GalleryShare",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
            ) {
                // These are two separate subpaths joining the left circle at (6, 12) to the upper
                // and lower circles, with their ends near the circle rims.
                moveTo(8.2f, 10.8f); lineTo(15.8f, 6.7f)
                moveTo(8.2f, 13.2f); lineTo(15.8f, 17.3f)
            }
            // Each circle is its own filled path with no stroke, so the dots keep radius 2.7
            // exactly.
            listOf(18f to 5.5f, 6f to 12f, 18f to 18.5f).forEach { (cx, cy) ->
                path(
                    fill = SolidColor(Color.Black),
                    stroke = null,
                    strokeLineWidth = 0f,
                ) { circle(cx, cy, 2.7f) }
            }
        }.build()
    }

    /** Save: стрелка вниз над горизонтальной чертой. */
    val Save: ImageVector by lazy {
        stroked("GallerySave", strokeWidth = 2f) {
            // The shaft ends at y 15 and the arrowhead tip at 15.5, so the round caps overlap at
            // the tip. The baseline spans x 5 to 19.
            moveTo(12f, 4f); lineTo(12f, 15f)
            moveTo(7f, 10.5f); lineTo(12f, 15.5f); lineTo(17f, 10.5f)
            moveTo(5f, 19.5f); lineTo(19f, 19.5f)
        }
    }

    // -- построители ----------------------------------------------------------------------------

    private fun stroked(
        name: String,
        strokeWidth: Float,
        block: PathBuilder.() -> Unit,
    ): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Round caps and joins apply to every icon built here, including the chevron and Save.
        path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = block,
        )
    }.build()

    private fun star(name: String, filled: Boolean): ImageVector = ImageVector
        .Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .apply {
            // One block feeds both branches, so the filled and outline stars have the same
            // geometry.
            val draw: PathBuilder.() -> Unit = {
                // Вершина вверх: 5 внешних + 5 внутренних, −90° старт.
                repeat(10) { i ->
                    val angle = Math.toRadians(-90.0 + i * 36.0)
                    // Even steps give outer tips and odd steps inner notches, 36° apart. For i=0:
                    // angle −90°, point (12, 3.0). For i=1: angle −54°, point about (14.47, 9.2).
                    val radius = if (i % 2 == 0) 9.6f else 4.2f
                    val x = 12f + (radius * cos(angle)).toFloat()
                    // The centre sits at y 12.6, not 12. The outer points span y 3.0 to about
                    // 20.4, which places the star roughly in the middle of the 24-unit viewport.
                    val y = 12.6f + (radius * sin(angle)).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            if (filled) {
                // The filled star gets a thin stroke with round joins, which slightly enlarges it
                // and softens its tips.
                path(
                    fill = SolidColor(Color.Black),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.2f,
                    strokeLineJoin = StrokeJoin.Round,
                    strokeLineCap = StrokeCap.Butt,
                    pathBuilder = draw,
                )
            } else {
                path(
                    fill = null,
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.8f,
                    strokeLineJoin = StrokeJoin.Round,
                    strokeLineCap = StrokeCap.Butt,
                    pathBuilder = draw,
                )
            }
        }
        .build()

    /** Полная окружность через две дуги. */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx - r, cy)
        // Draws two semicircles, left to right and then back. A single arc whose start and end are
        // the same point would draw nothing.
        arcTo(horizontalEllipseRadius = r, verticalEllipseRadius = r, theta = 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx + r, y1 = cy)
        arcTo(horizontalEllipseRadius = r, verticalEllipseRadius = r, theta = 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx - r, y1 = cy)
        close()
    }
}
