/*
 * Draws a Compose card that shows how a call's voice and signalling travel, built from a
 * CallLinkReport. LinkDiagramCard lays out a header with a close button and a scrollable body. The
 * body draws one VoiceBlock per voice leg, then a SignalRow for the signalling path. Both chains
 * are DiagramNode circles joined by DiagramLine bars, and each bar's colour and badge follow a
 * LinkGrade. Node width comes from the space measured by BoxWithConstraints, and Caption,
 * SectionTitle and Fine set the text styles.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

// Тона карточки схемы «как идёт связь»: фон и два тона текста.
private val CardBackground = Color(0xF21F1B2B)
/**
 * TextSecondary colours node labels and icons and is Caption's default colour; DiagramFineText is
 * used only by Fine.
 */
internal val TextSecondary = Color.White.copy(alpha = 0.7f)
val DiagramFineText = Color.White.copy(alpha = 0.6f)

// Карточка-схема пути связи: блок «Голос» по каждой ноге, блок «Вызов» и кнопка закрытия.
@Composable
fun LinkDiagramCard(
    report: CallLinkReport,
    maxHeight: Dp,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by clip and border, so the outline follows the same rounded corners that
    // clip the background.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .clip(shape)
            .background(CardBackground)
            .border(1.dp, Color.White.copy(alpha = 0.24f), shape)
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
    ) {
        // The title takes weight 1f, which pushes the close button to the end of the header row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Как идёт связь",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            // The card does not hide itself; it only calls onClose and leaves it to the caller to
            // remove it.
            IconButton(onClose) {
                Icon(imageVector = XionIcons.close, contentDescription = "Закрыть")
            }
        }
        // Содержимое прокручивается в пределах maxHeight; fill = false не растягивает короткий контент.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            SectionTitle("Голос — то, что вы слышите")
            // With no legs, a caption replaces the diagram; the narrowChannel note below can still
            // appear.
            if (report.voice.isEmpty()) {
                Caption("Собеседник ещё не подключился — голоса нет")
            } else {
                // Dividers go only between legs, since index 0 gets none; for example, two legs
                // give exactly one divider.
                report.voice.forEachIndexed { i, leg ->
                    if (i > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 12.5.dp),
                            color = Color.White.copy(alpha = 0.12f),
                        )
                    }
                    VoiceBlock(leg)
                }
            }
            // This check does not depend on the voice list, so the note shows even when there are
            // no legs.
            if (report.narrowChannel) {
                Caption("Канал узкий — голос сжимаем сильнее обычного, он тише и глуше")
            }

            Spacer(Modifier.height(18.dp))
            SectionTitle("Вызов — дозвон и согласование")
            // The signal diagram comes first and its explanatory signalNote follows directly under
            // it.
            SignalRow(report)
            Caption(report.signalNote)

            Fine("Этот путь нужен, чтобы дозвониться и договориться. Если он пропал, а голос идёт — разговор не прервётся.")
        }
    }
}

// Блок «Голос»: цепочка узлов одной ноги и текстовые подписи под ней.
@Composable
private fun VoiceBlock(leg: VoiceLeg) {
    // Relay decides whether a middle server node and a second line are drawn.
    val relay = leg.path == VoicePath.Relay
    Column(Modifier.padding(top = 6.dp)) {
        // Через промежуточный сервер узлов три, напрямую — два; ширина узла зависит от их числа.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth.value is the measured width in dp as a Float; a relay leg asks for 3 nodes
            // and a direct leg for 2.
            val nodeWidth = diagramNodeWidth(maxWidth.value, if (relay) 3 else 2)
            Row(verticalAlignment = Alignment.Top) {
                DiagramNode(XionIcons.person, "Вы", nodeWidth)
                // In a relay leg both segments use leg.grade, so the two lines always share one
                // colour and badge.
                DiagramLine(leg.grade, nodeWidth)
                if (relay) {
                    DiagramNode(XionIcons.cloudQueue, "Промежуточный сервер", nodeWidth)
                    DiagramLine(leg.grade, nodeWidth)
                }
                DiagramNode(XionIcons.personOutline, leg.name, nodeWidth)
            }
        }
        Spacer(Modifier.height(8.dp))
        Caption(leg.pathText)
        Caption(leg.numbers)
        // Only the note takes the grade's colour; the path text and numbers keep the default
        // TextSecondary.
        Caption(leg.note, leg.grade.color())
    }
}

// Блок «Вызов»: вы — наш сервер — собеседник.
@Composable
private fun SignalRow(report: CallLinkReport) {
    BoxWithConstraints(Modifier
        .fillMaxWidth()
        .padding(top = 6.dp)) {
        // The signal path always has three nodes, and each side has its own grade: signalNear
        // between you and the server, signalFar between the server and the peer.
        val nodeWidth = diagramNodeWidth(maxWidth.value, 3)
        Row(verticalAlignment = Alignment.Top) {
            DiagramNode(XionIcons.person, "Вы", nodeWidth)
            DiagramLine(report.signalNear, nodeWidth)
            DiagramNode(XionIcons.dns, "Наш сервер", nodeWidth)
            DiagramLine(report.signalFar, nodeWidth)
            DiagramNode(XionIcons.personOutline, report.peerLabel, nodeWidth)
        }
    }
}

// Узел схемы: иконка в круге и подпись под ним, оба по ширине узла.
@Composable
private fun DiagramNode(icon: ImageVector, label: String, width: Float) {
    // The circle size is derived from the node width, and the icon is half of it; for example, a
    // 48 circle gives a 24 icon.
    val circle = diagramCircleOf(width)
    // width is taken as dp, matching the Float that diagramNodeWidth returns from a dp value.
    Column(Modifier.width(width.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(circle.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .border(2.dp, Color.White.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon, contentDescription = null,
                modifier = Modifier.size((circle * 0.5f).dp), tint = TextSecondary,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Labels such as peer names wrap to at most two lines, and anything longer ends in an
        // ellipsis inside the node width.
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Значок на линии по оценке участка; у Good значка нет.
fun diagramBadgeOf(grade: LinkGrade): ImageVector? = when (grade) {
    // The when has no else, so it compiles only while every LinkGrade has a branch, and a new
    // grade needs one here. A null result makes DiagramLine draw a bare bar.
    LinkGrade.Good -> null
    LinkGrade.Weak -> XionIcons.priorityHigh
    LinkGrade.Unknown -> XionIcons.helpOutline
    LinkGrade.Broken -> XionIcons.close
    LinkGrade.Ringing -> XionIcons.notificationsActiveOutlined
}

/**
 * As a RowScope extension the line can use weight(1f), so all lines in a row share the width left
 * after the fixed-width nodes equally.
 */
@Composable
private fun RowScope.DiagramLine(grade: LinkGrade, nodeWidth: Float) {
    // When the grade changes, the colour fades over 300 ms. The bar, badge border and badge icon
    // all read fill.value, so they change together.
    val fill = animateColorAsState(grade.color(), tween(300), label = "diagram-line")
    val badge = diagramBadgeOf(grade)

    // Верхний отступ выводится из ширины узла, чтобы линия шла на уровне центра круга.
    Box(
        Modifier
            .weight(1f)
            .padding(top = diagramLineTop(nodeWidth).dp)
            .height(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 6 dp bar is centred in the 24 dp box, so its middle lines up with the middle of the
        // 24 dp badge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .align(Alignment.Center)
                .clip(RoundedCornerShape(3.dp))
                // Unknown рисуется приглушённой линией.
                .background(
                    if (grade == LinkGrade.Unknown) fill.value.copy(alpha = 0.45f) else fill.value,
                ),
        )
        if (badge != null) {
            // The badge is declared after the bar, so it is drawn on top of it, at the centre of
            // the line.
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(LinkColors.cardFill)
                    .border(2.dp, fill.value, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A 14 dp icon inside the 24 dp disc leaves a margin inside the 2 dp border.
                Icon(
                    imageVector = badge, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = fill.value,
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The small top and bottom padding spaces each section heading from the content above and
    // below it.
    Text(
        text = text,
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}

// Подпись по центру: fillMaxWidth нужен, чтобы было по чему центрировать.
@Composable
private fun Caption(text: String, color: Color = TextSecondary) {
    // The colour defaults to TextSecondary; VoiceBlock passes a grade colour only for the note
    // line.
    Text(
        text = text,
        color = color,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    )
}

// Мелкий пояснительный текст внизу карточки.
@Composable
private fun Fine(text: String) {
    // Unlike Caption, this text has no fillMaxWidth or TextAlign.Center, so it stays start-aligned
    // in a dimmer colour.
    Text(
        text = text,
        color = DiagramFineText,
        fontSize = 14.sp,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 8.dp),
    )
}
