/*
 * Supplies composable pieces for a link-scanning screen: a white back-arrow icon, two button
 * labels and a viewfinder overlay drawn on a Canvas. The overlay first darkens the whole area,
 * then erases a rounded square from that dimming, then draws white corner brackets around the
 * square. The square's size comes from the BoxWithConstraints scope, so the overlay lambda must be
 * used as the content of a BoxWithConstraints.
 */
package ru.garsario.garsario.feature.devices.scan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object `ComposableSingletons$LinkScanScreenKt` {
    internal val `lambda$_1641671883`: @Composable () -> Unit = @Composable {
        Icon(XionIcons.ArrowBack, "Назад", tint = Color.White)
    }

    internal val `lambda$377011722`: @Composable BoxWithConstraintsScope.() -> Unit = @Composable {
        // The window's side is 68% of the shorter constraint; for example, a 400×800 dp box gives
        // a 272 dp square.
        val holeSize = minOf(maxWidth, maxHeight) * 0.68f

        // graphicsLayer Offscreen нужен, чтобы BlendMode.Clear вырезал дырку
        // только в затемнении этого слоя.
        Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            val hole = holeSize.toPx()
            val left = (size.width - hole) / 2f
            // The square is centred and then raised by 5% of the height; for example, an 800 px
            // height with a 544 px hole gives top = 128 − 40 = 88.
            val top = (size.height - hole) / 2f - size.height * 0.05f
            val radius = 20.dp.toPx()

            // The dimming has to be drawn before the Clear round rect, because the Clear blend can
            // only erase pixels already in the layer.
            drawRect(Color.Black.copy(alpha = 0.55f))
            drawRoundRect(
                color = Color.Transparent,
                topLeft = Offset(left, top),
                size = Size(hole, hole),
                cornerRadius = CornerRadius(radius, radius),
                blendMode = BlendMode.Clear,
            )

            val stroke = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
            // Each straight segment runs from radius to arm along the edge, so it is only visible
            // while arm is larger than radius.
            val arm = hole * 0.16f
            // Уголок рамки: два отрезка от конца скругления и дуга-четверть
            // в квадрате 2·radius, прижатом к углу дырки.
            val corners = listOf(
                Corner(left, top, 1f, 1f),
                Corner(left + hole, top, -1f, 1f),
                Corner(left, top + hole, 1f, -1f),
                Corner(left + hole, top + hole, -1f, -1f),
            )
            // dx and dy are ±1 and point inward from each corner, which lets one set of offsets
            // serve all four corners.
            corners.forEach { (cx, cy, dx, dy) ->
                drawLine(Color.White, Offset(cx, cy + dy * radius), Offset(cx, cy + dy * arm), strokeWidth = stroke.width, cap = stroke.cap)
                drawLine(Color.White, Offset(dx * radius + cx, cy), Offset(dx * arm + cx, cy), strokeWidth = stroke.width, cap = stroke.cap)
                // Compose angles run clockwise from three o'clock, so top-left uses 180°,
                // top-right 270°, bottom-left 90° and bottom-right 0°.
                val startAngle = when {
                    dx > 0 && dy > 0 -> 180f
                    dx < 0 && dy > 0 -> 270f
                    dx > 0 -> 90f
                    else -> 0f
                }
                // The arc's 2·radius box extends inward from the corner, so for right or bottom
                // corners it is shifted back by 2·radius.
                val arcLeft = if (dx > 0) cx else cx - 2f * radius
                val arcTop = if (dy > 0) cy else cy - 2f * radius
                drawArc(Color.White, startAngle, 90f, useCenter = false, topLeft = Offset(arcLeft, arcTop), size = Size(2f * radius, 2f * radius), style = stroke)
            }
        }
    }

    internal val `lambda$913442099`: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    internal val `lambda$2095930774`: @Composable RowScope.() -> Unit = @Composable {
        Text("Сканировать снова")
    }
}
