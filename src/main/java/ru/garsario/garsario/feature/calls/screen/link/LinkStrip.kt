/*
 * Draws a one-row call-connection strip: a network glyph, then a fixed-width diagram in which
 * wires join the "Я" node to a server node and fan out from the server to one node per peer. Every
 * node position and wire endpoint comes from the shared LinkGeom in dp units, and the Canvas
 * multiplies them by density. Each grade colour is animated over COLOR_MS, so changing the report
 * cross-fades the glyph, the rings and the wires. The whole strip is one button whose spoken text
 * comes from linkStripSpeech, replacing the semantics of every child.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
fun LinkStrip(
    report: CallLinkReport,
    open: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The geometry is rebuilt only when the peer count changes, so reports with the same count
    // keep the same LinkGeom.
    val geom = remember(report.nodes.size) { LinkGeom(report.nodes.size) }
    val speech = remember(report) { linkStripSpeech(report) }

    // The clip comes before the background and clickable, so the open tint and the ripple follow
    // the rounded shape. Padding comes after clickable, so the touch area includes it.
    // clearAndSetSemantics hides the inner icons and letters from accessibility and exposes only
    // the speech string.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(20.dp))
            .then(
                if (open) {
                    Modifier.background(LabelColor.copy(alpha = 0.1f))
                } else {
                    Modifier
                },
            )
            .clickable(
                onClickLabel = if (open) "скрыть подробности о связи" else "показать подробности о связи",
                role = Role.Button,
                onClick = onTap,
            )
            .clearAndSetSemantics { contentDescription = speech }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NetGlyph(net = report.net, size = 20.dp)
        Spacer(Modifier.width(7.dp))
        // Children are placed by absolute dp offsets inside this 128dp box. They are drawn in
        // declaration order, so later nodes cover earlier ones and the wires.
        Box(modifier = Modifier.size(width = 128.dp, height = geom.height.dp)) {
            // Спящий сервер рисуется под линиями, активный — поверх них.
            if (report.serverIdle) ServerNode(report, geom)
            LinkLines(report, geom, Modifier.matchParentSize())
            // The self node sits at the left edge and is centred vertically. For example, with
            // height 40 and dot 16, top is 40/2 − 8 = 12.
            LinkNode(
                left = 0f,
                top = geom.height / 2f - geom.dot / 2f,
                width = geom.dot,
                height = geom.dot,
                grade = report.selfGrade,
                geom = geom,
            ) {
                DotText("Я", geom.dot)
            }
            // An active server is drawn after the wires, so its body covers the break where its
            // wires end.
            if (!report.serverIdle) ServerNode(report, geom)
            // Each peer node sits in the column at peersLeft and is centred on that peer's own row
            // at geom.centerOf(i).
            report.nodes.forEachIndexed { i, node ->
                LinkNode(
                    left = geom.peersLeft,
                    top = geom.centerOf(i) - geom.dot / 2f,
                    width = geom.dot,
                    height = geom.dot,
                    grade = node.dot,
                    geom = geom,
                ) {
                    DotText(node.badge, geom.dot)
                }
            }
        }
    }
}

/**
 * Only peers graded Broken or Weak are named; Ringing and Unknown peers add nothing. With one weak
 * peer named A, the result is "Связь. " + signalNote + ". A: связь нарушена". With no peers, only
 * the prefix and the note remain.
 */
fun linkStripSpeech(report: CallLinkReport): String = buildString {
    append("Связь. ")
    append(report.signalNote)
    report.nodes
        .filter { it.dot == LinkGrade.Broken || it.dot == LinkGrade.Weak }
        .forEach { append(". ${it.name}: связь нарушена") }
}

/**
 * A null kind means the network is not known yet and maps to Unknown. None maps to Broken, and
 * every other kind maps to Good. The grade sets the glyph's tint.
 */
fun netGlyphOf(kind: NetKind?): Pair<ImageVector, LinkGrade> = when (kind) {
    null -> XionIcons.networkCheck to LinkGrade.Unknown
    NetKind.None -> XionIcons.signalWifiOff to LinkGrade.Broken
    NetKind.Wifi -> XionIcons.wifi to LinkGrade.Good
    NetKind.Mobile -> XionIcons.signalCellularAlt to LinkGrade.Good
    NetKind.Vpn -> XionIcons.vpnLock to LinkGrade.Good
    NetKind.Other -> XionIcons.lanOutlined to LinkGrade.Good
}

@Composable
private fun NetGlyph(net: NetKind?, size: Dp) {
    val (icon, grade) = netGlyphOf(net)
    val tint by animateColorAsState(
        targetValue = grade.color(),
        animationSpec = tween(COLOR_MS),
        label = "net-glyph",
    )
    // The description is null because the strip's semantics are replaced as a whole.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(size * 1.05f),
        tint = tint,
    )
}

/**
 * The server is a pill of height geom.column and width dot, centred vertically. An idle server is
 * faded to 32% opacity and is drawn under the wires by the caller.
 */
@Composable
private fun ServerNode(report: CallLinkReport, geom: LinkGeom) {
    LinkNode(
        left = geom.serverLeft,
        top = (geom.height - geom.column) / 2f,
        width = geom.dot,
        height = geom.column,
        grade = report.serverGrade,
        geom = geom,
        alpha = if (report.serverIdle) 0.32f else 1f,
    ) {
        Icon(
            XionIcons.dnsOutlined,
            contentDescription = null,
            modifier = Modifier.size((geom.dot * 0.6f).dp),
            tint = LabelColor,
        )
    }
}

/**
 * Draws one node at an absolute dp offset. The ring colour cross-fades between grades, drawBehind
 * paints the fill and ring under the content, and horizontal padding of 10% of the width keeps the
 * content off the ring.
 */
@Composable
private fun LinkNode(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    grade: LinkGrade,
    geom: LinkGeom,
    alpha: Float = 1f,
    content: @Composable BoxScope.() -> Unit,
) {
    val ring by animateColorAsState(
        targetValue = grade.color(),
        animationSpec = tween(COLOR_MS),
        label = "link-node",
    )
    Box(
        modifier = Modifier
            .offset(x = left.dp, y = top.dp)
            .size(width.dp, height.dp)
            .alpha(alpha)
            .drawBehind {
                // Оборванный узел обводится толще.
                val ringPx = if (grade == LinkGrade.Broken) geom.ring * 1.35f else geom.ring
                // ringPx is still a dp value and is converted to pixels here using the draw
                // scope's density. For example, with ring 2 a Broken node gets 2.7dp.
                drawLinkRing(ring, grade, ringPx.dp.toPx())
            }
            .padding(horizontal = (width * 0.1f).dp),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Font bounds scale with the dot diameter. For dot 16, the maximum is 8.8dp and the minimum 4dp,
 * giving steps of 0.5. Converting dp to sp divides by the font scale, so the text size stays tied
 * to the node size rather than to the user's font setting.
 */
@Composable
private fun DotText(text: String, dot: Float) {
    val density = LocalDensity.current
    val maxSize = with(density) { (dot * 0.55f).dp.toSp() }
    val minSize = with(density) { (dot * 0.25f).dp.toSp() }
    // A 1em line height with both ends trimmed removes extra leading, so the letters sit centred
    // in the node.
    val style = TextStyle(
        color = LabelColor,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 1.em,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        ),
    )
    // Одна строка; автоподбор ужимает текст, пока он не влезет в узел.
    BasicText(
        text = text,
        style = style,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = minSize,
            maxFontSize = maxSize,
            stepSize = (minSize.value / 8f).sp,
        ),
    )
}

// Провода рисуются одним холстом; узлы в box'е лежат поверх них.
@Composable
private fun LinkLines(report: CallLinkReport, geom: LinkGeom, modifier: Modifier) {
    // Один провод к серверу и N от сервера — к каждому собеседнику.
    val targets = buildList {
        add(report.signalNear.color())
        report.nodes.forEach { add(it.line.color()) }
    }
    // The number of animateColorAsState calls follows the wire count. Keying on that count
    // restarts the animation group when peers are added or removed, so no animation state carries
    // over to a different wire.
    val colors = key(targets.size) {
        targets.map { c ->
            animateColorAsState(
                targetValue = c,
                animationSpec = tween(COLOR_MS),
                label = "link-line",
            ).value
        }
    }

    Canvas(modifier = modifier) {
        val d = density
        // Спящий сервер принимает и отдаёт провод в своём центре.
        val serverInX =
            if (report.serverIdle) geom.serverLeft + geom.dot / 2f else geom.serverLeft
        val serverOutX =
            geom.serverLeft + (if (report.serverIdle) geom.dot / 2f else geom.dot)
        val w = geom.stroke * d
        // The leg into the server starts at the right edge of the self node (x = dot) at mid
        // height and fades only at the server end.
        drawLeg(
            geom.dot * d, serverInX * d, geom.height / 2f * d,
            report.signalNear, colors[0], w, fadeStart = false, fadeEnd = true,
        )
        // Each peer leg runs from the server to the peer column at that peer's row and fades only
        // at the server end. If colors has no entry for a peer, the near-wire colour is used.
        report.nodes.forEachIndexed { i, node ->
            drawLeg(
                serverOutX * d, geom.peersLeft * d, geom.centerOf(i) * d,
                node.line, colors.getOrElse(i + 1) { colors[0] }, w,
                fadeStart = true, fadeEnd = false,
            )
        }
    }
}

/**
 * Draws one horizontal wire at height y. A zero or negative length draws nothing.
 */
private fun DrawScope.drawLeg(
    x0: Float,
    x1: Float,
    y: Float,
    grade: LinkGrade,
    col: Color,
    w: Float,
    fadeStart: Boolean,
    fadeEnd: Boolean,
) {
    if (x1 <= x0) return
    if (grade == LinkGrade.Broken) {
        // Оборванный провод: разрыв посередине с крестиком.
        val gap = (x1 - x0) * 0.30f
        val mid = (x0 + x1) / 2f
        drawLine(
            Brush.horizontalGradient(listOf(col, col.copy(alpha = 0f)), x0, mid),
            Offset(x0, y), Offset(mid - gap / 2f, y),
            strokeWidth = w, cap = StrokeCap.Round,
        )
        drawLine(
            Brush.horizontalGradient(listOf(col.copy(alpha = 0f), col), mid + gap / 2f, x1),
            Offset(mid + gap / 2f, y), Offset(x1, y),
            strokeWidth = w, cap = StrokeCap.Round,
        )
        val r = gap * 0.32f
        drawLine(col, Offset(mid - r, y - r), Offset(mid + r, y + r), strokeWidth = w * 0.7f, cap = StrokeCap.Round)
        drawLine(col, Offset(mid + r, y - r), Offset(mid - r, y + r), strokeWidth = w * 0.7f, cap = StrokeCap.Round)
        return
    }

    // У выбранных концов провод приглушён до 0.28α, середина держит полный цвет.
    val brush = Brush.horizontalGradient(
        0.00f to col.copy(alpha = if (fadeStart) 0.28f else 1f),
        0.18f to col,
        0.82f to col,
        1.00f to col.copy(alpha = if (fadeEnd) 0.28f else 1f),
        startX = x0, endX = x1,
    )
    val a = Offset(x0, y)
    val b = Offset(x1, y)
    // Round caps extend every dash by w/2 at each end, so a visible gap is the off length minus
    // the stroke width. Ringing leaves 1.4w − w = 0.4w, Weak leaves 0.2w, and Unknown, drawn at
    // 0.85w, leaves 0.35w.
    when (grade) {
        LinkGrade.Good -> drawLine(brush, a, b, strokeWidth = w, cap = StrokeCap.Round)
        LinkGrade.Ringing -> drawLine(
            brush, a, b, strokeWidth = w, cap = StrokeCap.Round,
            pathEffect = dashes(2.2f * w, 1.4f * w),
        )
        LinkGrade.Weak -> drawLine(
            brush, a, b, strokeWidth = w, cap = StrokeCap.Round,
            pathEffect = dashes(1.3f * w, 1.2f * w),
        )
        LinkGrade.Unknown -> drawLine(
            brush, a, b, strokeWidth = w * 0.85f, cap = StrokeCap.Round,
            pathEffect = dashes(0.35f * w, 1.2f * w),
        )
        // Broken has already returned above; this branch only completes the when.
        LinkGrade.Broken -> Unit
    }
}

/**
 * The interval array alternates an on length and an off length, starting at phase 0.
 */
private fun dashes(on: Float, off: Float) = PathEffect.dashPathEffect(floatArrayOf(on, off), 0f)

// Заливка узла и обводка, пунктир которой зависит от качества связи.
fun DrawScope.drawLinkRing(color: Color, grade: LinkGrade, width: Float) {
    val face = if (grade == LinkGrade.Good) {
        LinkColors.nodeFill
    } else {
        color.copy(alpha = 0.18f).compositeOver(LinkColors.nodeFill)
    }
    drawRoundRect(color = face, cornerRadius = CornerRadius(size.minDimension / 2f))
    // Обводка вписана внутрь узла: рамка сдвинута на половину толщины.
    val inset = Size(size.width - width, size.height - width)
    // When the stroke is as wide as the node, only the fill is drawn.
    if (inset.width <= 0f || inset.height <= 0f) return
    // Only Good gets a solid ring. Every other grade has its own dash rhythm scaled by the ring
    // width.
    val dash = when (grade) {
        LinkGrade.Good -> null
        LinkGrade.Ringing -> dashes(2.5f * width, 1.6f * width)
        LinkGrade.Weak -> dashes(2.7f * width, 2f * width)
        LinkGrade.Unknown -> dashes(0.7f * width, 2f * width)
        LinkGrade.Broken -> dashes(4f * width, 3f * width)
    }
    // Offsetting by half the width and shrinking by the full width keeps the stroke entirely
    // inside the node's bounds.
    drawRoundRect(
        color = color,
        topLeft = Offset(width / 2f, width / 2f),
        size = inset,
        cornerRadius = CornerRadius(inset.minDimension / 2f),
        style = Stroke(width = width, cap = StrokeCap.Round, pathEffect = dash),
    )
}

/**
 * One shared duration for all colour transitions of the glyph, the nodes and the wires, so they
 * change together.
 */
private const val COLOR_MS = 320

// Цвет подписей и значков внутри узлов.
private val LabelColor = Color.White.copy(alpha = 0.7f)
