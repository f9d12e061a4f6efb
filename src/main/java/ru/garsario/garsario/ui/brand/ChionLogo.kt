/*
 * Draws a brand mark, a gradient-filled circle with a tree glyph on top, and a header that stacks
 * that mark above a bold title and a subtitle. ChionLogo sizes a Canvas and passes its colours to
 * drawChionLogo. That function measures every coordinate as a fraction of the canvas width, clips
 * to the circle, and shifts the glyph down. It then draws a foot line, a stem, branches, crown
 * clumps and roots, in that order. The three helpers share no state: each gets the DrawScope,
 * colour and geometry as parameters and issues one draw call.
 */
package ru.garsario.garsario.ui.brand

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.theme.LocalAppPalette
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Логотип HEON: дерево на круге с градиентом.
 * Цвета передаются параметрами, по умолчанию фон берётся из LocalAppPalette.
 */
@Composable
fun ChionLogo(
    modifier: Modifier = Modifier,
    size: Dp = 88.dp,
    background1: Color = LocalAppPalette.current.primary,
    background2: Color = LocalAppPalette.current.secondary,
    foreground: Color = Color.White,
) {
    // The size modifier is chained after the caller's modifier, so the canvas asks for a square of
    // the given size. The semantics block gives accessibility services a text label, because a
    // Canvas has no content of its own to announce.
    Canvas(
        modifier = modifier
            .size(size)
            .semantics {
                contentDescription = "Логотип HEON"
            },
    ) {
        drawChionLogo(background1, background2, foreground)
    }
}

/**
 * All geometry scales with the width. With a 100 px canvas, the radius is 50 and the centre is
 * (50, 50), so the same proportions hold at any size.
 */
private fun DrawScope.drawChionLogo(
    bg1: Color,
    bg2: Color,
    fg: Color,
) {
    val scale = size.width
    val radius = scale / 2f
    // The x of the centre comes from the radius, that is from the width, while its y comes from
    // the height. The two match only when the canvas is square.
    val center = androidx.compose.ui.geometry.Offset(radius, size.height / 2f)

    // Фон — градиентный круг.
    drawCircle(
        brush = androidx.compose.ui.graphics.Brush.linearGradient(
            colors = listOf(bg1, bg2),
            start = androidx.compose.ui.geometry.Offset(center.x - radius, center.y - radius),
            end = androidx.compose.ui.geometry.Offset(center.x + radius, center.y + radius),
        ),
        radius = radius,
        center = center,
    )

    // Глиф обрезается по кругу и сдвигается вниз.
    val clip = androidx.compose.ui.graphics.Path().apply {
        // The oval is the same circle as the background, so any part of the glyph pushed past the
        // rim is cut off rather than drawn over the corners.
        addOval(androidx.compose.ui.geometry.Rect(center = center, radius = radius))
    }
    clipPath(path = clip) {
        // At width 100 the glyph moves 20 px down. Every y below is therefore 20 px lower on
        // screen than its computed value.
        val dy = scale * 0.2f
        translate(top = dy, left = 0f) {
            // Only the width of this Stroke is read by the calls below.
            val strokeProc = androidx.compose.ui.graphics.drawscope.Stroke(
                width = scale * 0.045f,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            )

            // Полупрозрачная горизонтальная линия у основания.
            val yFoot = center.y + scale * 0.06f
            // At width 100, yFoot is 56 and the line runs from x 20 to x 80 at half the foreground
            // alpha.
            drawLine(
                color = fg.copy(alpha = 0.5f),
                start = androidx.compose.ui.geometry.Offset(center.x - scale * 0.30f, yFoot),
                end = androidx.compose.ui.geometry.Offset(center.x + scale * 0.30f, yFoot),
                strokeWidth = scale * 0.018f,
            )

            // Стебель от ножки до основания короны.
            val yStem = center.y - scale * 0.02f
            // Screen y grows downward, so yStem (48 at width 100) lies above yFoot. The stem is a
            // short vertical segment that the crown clumps later overlap.
            drawLine(
                color = fg,
                start = androidx.compose.ui.geometry.Offset(center.x, yFoot),
                end = androidx.compose.ui.geometry.Offset(center.x, yStem),
                strokeWidth = strokeProc.width,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
            )

            // Центральный и боковые побеги короны.
            drawBranch(center, yStem, this, fg, strokeProc, angleDeg = 90f, lengthPx = scale * 0.2f)
            // The 58 and 122 degree branches mirror each other around vertical, because cos
            // changes sign while sin stays the same.
            drawBranch(center, yStem, this, fg, strokeProc, angleDeg = 58f, lengthPx = scale * 0.18f)
            drawBranch(center, yStem, this, fg, strokeProc, angleDeg = 122f, lengthPx = scale * 0.18f)

            // Крона из слившихся округлых сгустков.
            drawClump(this, fg, scale, center, 0.0f, -0.20f, 0.185f)
            // Clump offsets are measured from the circle centre, not from yStem. Negative y
            // fractions place them above it. At width 100 the first clump is centred at (50, 30)
            // with radius 18.5 before the shift.
            drawClump(this, fg, scale, center, -0.16f, -0.17f, 0.135f)
            drawClump(this, fg, scale, center, 0.16f, -0.17f, 0.135f)
            drawClump(this, fg, scale, center, -0.11f, -0.30f, 0.135f)
            drawClump(this, fg, scale, center, 0.11f, -0.30f, 0.135f)
            drawClump(this, fg, scale, center, 0.0f, -0.355f, 0.125f)
            drawClump(this, fg, scale, center, -0.08f, -0.11f, 0.105f)
            drawClump(this, fg, scale, center, 0.08f, -0.11f, 0.105f)

            // Пять корней под линией основания.
            val strokeRoot = androidx.compose.ui.graphics.drawscope.Stroke(
                width = scale * 0.03f,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
            )
            drawRoot(center, yFoot, this, fg, strokeRoot, 90f, scale * 0.16f)
            drawRoot(center, yFoot, this, fg, strokeRoot, 55f, scale * 0.2f)
            drawRoot(center, yFoot, this, fg, strokeRoot, 125f, scale * 0.2f)
            drawRoot(center, yFoot, this, fg, strokeRoot, 35f, scale * 0.16f)
            drawRoot(center, yFoot, this, fg, strokeRoot, 145f, scale * 0.16f)
        }
    }
}

/** Побег от основания короны вверх под углом angleDeg. */
private fun drawBranch(
    center: androidx.compose.ui.geometry.Offset,
    yStem: Float,
    drawScope: androidx.compose.ui.graphics.drawscope.DrawScope,
    fg: Color,
    strokeProc: androidx.compose.ui.graphics.drawscope.Stroke,
    angleDeg: Float,
    lengthPx: Float,
) {
    // abs on the sine keeps every branch end above yStem whatever the angle. The cosine alone
    // decides left or right. At 90 degrees and 20 px, the end is (50, 28) for width 100.
    val rad = Math.toRadians(angleDeg.toDouble())
    val startOffset = androidx.compose.ui.geometry.Offset(center.x, yStem)
    val endOffset = androidx.compose.ui.geometry.Offset(
        center.x + (lengthPx * cos(rad)).toFloat(),
        yStem - abs(lengthPx * sin(rad)).toFloat(),
    )
    drawScope.drawLine(
        color = fg,
        start = startOffset,
        end = endOffset,
        strokeWidth = strokeProc.width,
        cap = androidx.compose.ui.graphics.StrokeCap.Round,
    )
}

/**
 * Fills one circle whose centre and radius are fractions of scale relative to the circle centre.
 * The crown is these overlapping discs in one colour.
 */
private fun drawClump(
    drawScope: androidx.compose.ui.graphics.drawscope.DrawScope,
    fg: Color,
    scale: Float,
    center: androidx.compose.ui.geometry.Offset,
    cxFrac: Float,
    cyFrac: Float,
    rFrac: Float,
) {
    drawScope.drawCircle(
        color = fg,
        radius = scale * rFrac,
        center = androidx.compose.ui.geometry.Offset(
            center.x + cxFrac * scale,
            center.y + cyFrac * scale,
        ),
    )
}

/** Изогнутый корень от линии основания вниз под углом angleDeg. */
private fun drawRoot(
    center: androidx.compose.ui.geometry.Offset,
    yFoot: Float,
    drawScope: androidx.compose.ui.graphics.drawscope.DrawScope,
    fg: Color,
    strokeRoot: androidx.compose.ui.graphics.drawscope.Stroke,
    angleDeg: Float,
    lengthPx: Float,
) {
    // abs on the sine sends every root downward from yFoot, and the cosine sign picks the side: 55
    // degrees goes right, 125 goes left.
    val rad = Math.toRadians(angleDeg.toDouble())
    val cosV = cos(rad).toFloat()
    val sinV = abs(sin(rad)).toFloat()
    val startOffset = androidx.compose.ui.geometry.Offset(center.x, yFoot)
    // The control point sits 0.6 of the length along the angle, and the end point a further 0.5.
    // At 90 degrees with length 16 from (50, 56), this gives (50, 65.6) and then (50, 73.6).
    val cp1 = androidx.compose.ui.geometry.Offset(
        center.x + cosV * lengthPx * 0.6f,
        yFoot + sinV * lengthPx * 0.6f,
    )
    val endPoint = androidx.compose.ui.geometry.Offset(
        cp1.x + cosV * lengthPx * 0.5f,
        cp1.y + sinV * lengthPx * 0.5f,
    )

    val rootPath = androidx.compose.ui.graphics.Path().apply {
        moveTo(startOffset.x, startOffset.y)
        quadraticTo(cp1.x, cp1.y, endPoint.x, endPoint.y)
    }
    drawScope.drawPath(
        path = rootPath,
        color = fg,
        style = strokeRoot,
    )
}

/**
 * Column centres the logo, the title and the subtitle horizontally. The text colours come from
 * MaterialTheme, while the logo's colours come from LocalAppPalette through its defaults.
 */
@Composable
fun BrandHeader(
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        ChionLogo(size = 96.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.height(18.dp))
        androidx.compose.material3.Text(
            text = "HEON",
            color = scheme.onSurface,
            fontSize = 30.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
            letterSpacing = 0.5.sp,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        // The subtitle uses the same onSurface colour at 60 percent alpha, which makes it quieter
        // than the title.
        androidx.compose.material3.Text(
            text = subtitle,
            color = scheme.onSurface.copy(alpha = 0.6f),
            fontSize = 15.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}
