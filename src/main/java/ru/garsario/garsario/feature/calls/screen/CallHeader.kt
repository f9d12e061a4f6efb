package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkStrip
import ru.garsario.garsario.ui.GlassAccessibility089
import ru.garsario.garsario.ui.rememberGlassAccessibility089
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Шапка экрана звонка:
 * - слева кнопка переписки (если задан [onMessage]) или сворачивания звонка;
 * - по центру имя, строка статуса и [LinkStrip];
 * - справа кнопка добавления участника: в группе — «Участники», в 1-на-1 —
 *   «Добавить участника».
 *
 * При [shadowText] текст шапки носит тень, а длинный или ошибочный статус
 * может переноситься на две строки.
 */
@Composable
internal fun CallHeader(
    title: String,
    status: StatusLine,
    report: CallLinkReport,
    diagramOpen: Boolean,
    group: Boolean,
    onMinimize: () -> Unit,
    onStripTap: () -> Unit,
    onInvite: () -> Unit,
    onMessage: (() -> Unit)?,
    modifier: Modifier = Modifier,
    shadowText: Boolean = false,
    /** Снимок кадра позади кнопок для стеклянного фона. */
    glassBackdrop: CallGlassBackdrop085? = null,
) {
    // Тень текста — только при включённом [shadowText].
    val textShadow = if (shadowText) {
        // The shadow keeps white text readable over video frames.
        Shadow(color = Color.Black.copy(alpha = 0.7f), blurRadius = 8f)
    } else {
        null
    }
    // Профиль стекла — один на всю шапку.
    val glassProfile = rememberGlassAccessibility089()
    val mainLabel = if (onMessage != null) {
        "Открыть переписку, звонок продолжится"
    } else {
        "Свернуть звонок"
    }
    // When onMessage is set, the left button opens the chat and onMinimize is not reachable from
    // the header. Otherwise it minimizes. The chat icon is shown in both cases, so mainLabel must
    // stay in step with this choice.
    val secondaryAction = onMessage ?: onMinimize

    Row(
        modifier = modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HeaderButton(
            icon = XionIcons.chat,
            label = mainLabel,
            onClick = secondaryAction,
            backdrop = glassBackdrop,
            video = shadowText,
            glassProfile = glassProfile,
        )
        // The weight takes all the width left between the two 48dp buttons. The title shrinks from
        // 21sp to 9sp before it is ellipsized.
        Column(
            modifier = Modifier.weight(1f).padding(top = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Длинное имя ужимается через autoSize в одну строку.
            BasicText(
                text = title,
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                style = MaterialTheme.typography.titleLarge.copy(
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    shadow = textShadow,
                    textAlign = TextAlign.Center,
                ),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 21.sp, stepSize = 0.5.sp),
            )
            // Больше одного узла: статус и граф друг под другом.
            if (report.nodes.size > 1) {
                // With several nodes the status has the full column width to itself.
                StatusText(status, textShadow, Modifier)
                LinkStrip(report, diagramOpen, onStripTap)
            } else {
                // Один узел: статус и граф на одной строке.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With fill = false the status may shrink but does not stretch, so LinkStrip
                    // keeps its width on the same row.
                    StatusText(status, textShadow, Modifier.weight(1f, fill = false))
                    LinkStrip(report, diagramOpen, onStripTap)
                }
            }
        }
        // Справа — кнопка добавления участника; подпись идёт в описание
        // для доступности.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Both variants call onInvite and differ only in icon and label.
            if (group) {
                HeaderButton(
                    icon = XionIcons.groups,
                    label = "Участники — позвать ещё",
                    onClick = onInvite,
                    backdrop = glassBackdrop,
                    video = shadowText,
                    glassProfile = glassProfile,
                )
            } else {
                HeaderButton(
                    icon = XionIcons.personAddAlt1,
                    label = "Добавить участника",
                    onClick = onInvite,
                    backdrop = glassBackdrop,
                    video = shadowText,
                    glassProfile = glassProfile,
                )
            }
        }
    }
}

/**
 * Строка статуса шапки. Короткий статус без ошибки — в одну строку;
 * ошибка или длинный текст переносятся максимум на две строки.
 */
@Composable
private fun StatusText(status: StatusLine, textShadow: Shadow?, modifier: Modifier) {
    // A status is short only if it is not an error and is at most 24 characters. A 24-character
    // status stays on one line without wrapping, while a 25-character one or any error may take
    // two lines.
    val short = !status.error && status.text.length <= SHORT_STATUS
    // The text shrinks from 17sp to 13sp in 0.5sp steps before an ellipsis is used.
    BasicText(
        text = status.text,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = if (status.error) CallColors.errorText else CallColors.textSecondary,
            fontWeight = FontWeight.Medium,
            shadow = textShadow,
            textAlign = TextAlign.Center,
        ),
        overflow = TextOverflow.Ellipsis,
        softWrap = !short,
        maxLines = if (short) 1 else 2,
        autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 17.sp, stepSize = 0.5.sp),
    )
}

/**
 * Кнопка шапки: круглая зона нажатия (48dp) с семантикой кнопки, внутри —
 * стеклянный круг 40dp с иконкой. [label] — описание для доступности.
 */
@Composable
private fun HeaderButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    backdrop: CallGlassBackdrop085?,
    video: Boolean,
    glassProfile: GlassAccessibility089,
) {
    // clip comes before clickable so the ripple is circular. The outer 48dp box is the touch
    // target and carries the spoken label.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Here the tint depends only on glassProfile.opaque.
        val tint = callControlColor089(false, null, null, glassProfile.opaque)
        Box(
            modifier = Modifier.size(40.dp).callButtonGlass(tint, backdrop, video, glassProfile),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the outer box already holds the label, so the button
            // is not announced twice.
            Icon(icon, contentDescription = null, Modifier.size(22.dp), Color.White)
        }
    }
}

/** Предельная длина статуса, который показывается в одну строку. */
private const val SHORT_STATUS = 24
