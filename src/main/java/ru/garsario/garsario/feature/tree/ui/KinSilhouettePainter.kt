/*
 * Draws a placeholder person avatar as a dark figure on a light grey circle or rounded square,
 * scaled to whatever area it is given. onDraw fills the background shape, then clips to that same
 * shape and picks a figure helper by the gender string. Each helper places its shapes as fractions
 * of the side length s. Later shapes paint over earlier ones, and background-coloured shapes cut
 * gaps such as collars into the torso.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.painter.Painter

internal class KinSilhouettePainter(
    private val gender: String, // "male" | "female" | "neutral"
    private val square: Boolean,
) : Painter() {

    /**
     * With no intrinsic size the painter takes the bounds the layout gives it.
     */
    override val intrinsicSize = Size.Unspecified

    override fun DrawScope.onDraw() {
        // Everything is laid out in an s-by-s square from the top-left; on a 100x60 canvas, s is
        // 60 and the strip to the right stays empty.
        val s = size.minDimension
        val cx = s / 2f
        // The clip matches the background exactly, so shoulders drawn down to 1.06s end at the
        // avatar edge.
        val clip = Path().apply {
            if (square) {
                // Corner radius is 18% of the side, 18 px for a 100 px avatar; the background
                // below repeats this value and must match.
                val cr = s * 0.18f
                addRoundRect(RoundRect(0f, 0f, s, s, CornerRadius(cr, cr)))
            } else {
                addOval(Rect(Offset(cx, cx), s / 2f))
            }
        }

        if (square) {
            val cr = s * 0.18f
            drawRoundRect(
                color = BG,
                topLeft = Offset.Zero,
                size = Size(s, s),
                cornerRadius = CornerRadius(cr, cr),
            )
        } else {
            drawCircle(color = BG, radius = s / 2f, center = Offset(cx, cx))
        }

        // фигура обрезается по форме аватара, без saveLayer
        clipPath(clip) {
            // Any string other than "female" or "male" falls back to the neutral figure.
            when (gender) {
                "female" -> female(s)
                "male" -> male(s)
                else -> neutral(s)
            }
        }
    }

    /**
     * halfW is the full shoulder width as a fraction of s: 0.80 gives a base from 0.10s to 0.90s.
     * The curves rise from there to a peak at (0.5s, sy*s).
     */
    private fun DrawScope.shoulders(s: Float, halfW: Float, sy: Float) {
        val sh = Path().apply {
            moveTo(s * (0.5f - halfW / 2f), s * 1.06f)
            cubicTo(
                s * (0.5f - halfW / 2f), s * (sy + 0.14f),
                s * 0.30f, s * sy,
                s * 0.50f, s * sy,
            )
            cubicTo(
                s * 0.70f, s * sy,
                s * (0.5f + halfW / 2f), s * (sy + 0.14f),
                s * (0.5f + halfW / 2f), s * 1.06f,
            )
            close()
        }
        drawPath(sh, FG)
    }

    private fun DrawScope.male(s: Float) {
        // Order matters: torso first, then the light collar over it, then the dark zip over the
        // collar.
        shoulders(s, 0.80f, 0.62f)
        // воротник V-образно: светлая плашка свитшота, тёмный глиф по центру
        val v = Path().apply {
            moveTo(s * 0.5f, s * 0.63f)
            lineTo(s * 0.385f, s * 0.80f)
            lineTo(s * 0.5f, s * 0.865f)
            lineTo(s * 0.615f, s * 0.80f)
            close()
        }
        drawPath(v, BG)
        // молния
        val z = Path().apply {
            moveTo(s * 0.5f, s * 0.705f)
            lineTo(s * 0.463f, s * 0.76f)
            lineTo(s * 0.487f, s * 0.895f)
            lineTo(s * 0.513f, s * 0.895f)
            lineTo(s * 0.537f, s * 0.76f)
            close()
        }
        drawPath(z, FG)
        drawCircle(color = FG, radius = s * 0.028f, center = Offset(s * 0.500f, s * 0.700f))
        // The head's bottom edge is at 0.53s, above the 0.62s shoulder peak, which leaves a neck
        // gap.
        drawCircle(color = FG, radius = s * 0.155f, center = Offset(s * 0.5f, s * 0.375f))
    }

    private fun DrawScope.female(s: Float) {
        val cx = s * 0.5f
        // Hair is drawn first so that the shoulders and head cover its middle; its bottom edge
        // dips up to 0.82s between the two lower tips.
        val hair = Path().apply {
            moveTo(s * 0.25f, s * 0.95f)
            cubicTo(s * 0.17f, s * 0.55f, s * 0.22f, s * 0.18f, cx, s * 0.18f)
            cubicTo(s * 0.78f, s * 0.18f, s * 0.83f, s * 0.55f, s * 0.75f, s * 0.95f)
            cubicTo(s * 0.66f, s * 0.82f, s * 0.34f, s * 0.82f, s * 0.25f, s * 0.95f)
            close()
        }
        drawPath(hair, FG)
        // Narrower, lower shoulders than the male figure: 0.14s to 0.86s, peaking at 0.66s.
        shoulders(s, 0.72f, 0.66f)
        // воротник из треугольника со скруглённым низом
        val v = Path().apply {
            moveTo(cx, s * 0.67f)
            lineTo(s * 0.42f, s * 0.80f)
            // The quadratic curve rounds the collar's bottom instead of ending in a point.
            quadraticTo(cx, s * 0.86f, s * 0.58f, s * 0.80f)
            close()
        }
        drawPath(v, BG)
        drawCircle(color = FG, radius = s * 0.145f, center = Offset(cx, s * 0.4f))
    }

    private fun DrawScope.neutral(s: Float) {
        // Same head as the male figure, with shoulder width between the female and male values.
        shoulders(s, 0.78f, 0.63f)
        drawCircle(color = FG, radius = s * 0.155f, center = Offset(s * 0.5f, s * 0.375f))
    }

    private companion object {
        /**
         * BG also colours the collar cut-outs.
         */
        val BG = Color(0xFFCFCFCF)
        val FG = Color(0xFF2B2B2B)
    }
}
