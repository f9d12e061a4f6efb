/*
 * Defines a 24 dp outline icon, built once on first use: a rounded square frame with an L-shaped
 * mark inside each corner, stroked black at 1.8 units with round caps and joins. The viewport
 * equals the dp size, so one path unit is one dp.
 */
package ru.garsario.garsario.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Screenshot086: ImageVector by lazy {

        ImageVector.Builder(
            name = "Screenshot",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f
        ).apply {
            // No fill brush is given, so only the stroke shows and fillAlpha has no visible
            // effect.
            path(
                fillAlpha = 1f,
                stroke = SolidColor(Color.Black), strokeAlpha = 1f,
                strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round, strokeLineMiter = 4f,
                pathFillType = DefaultFillType
            ) {
                moveTo(7f, 3f)
                lineTo(17f, 3f)
                // Each cubic rounds one corner, e.g. from (17,3) through controls (20,3) and
                // (21,4) to (21,7).
                curveTo(20f, 3f, 21f, 4f, 21f, 7f)
                lineTo(21f, 17f)
                curveTo(21f, 20f, 20f, 21f, 17f, 21f)
                lineTo(7f, 21f)
                curveTo(4f, 21f, 3f, 20f, 3f, 17f)
                lineTo(3f, 7f)
                curveTo(3f, 4f, 4f, 3f, 7f, 3f)
                close()
                // Each moveTo starts a separate open polyline, and every corner mark has two
                // 3-unit arms, such as (7,10) to (7,7) to (10,7).
                moveTo(7f, 10f)
                lineTo(7f, 7f)
                lineTo(10f, 7f)
                moveTo(14f, 7f)
                lineTo(17f, 7f)
                lineTo(17f, 10f)
                moveTo(17f, 14f)
                lineTo(17f, 17f)
                lineTo(14f, 17f)
                moveTo(10f, 17f)
                lineTo(7f, 17f)
                lineTo(7f, 14f)
            }
        }.build()
    }
