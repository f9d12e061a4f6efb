package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

/**
 * Centered day pill for the chat history. In selection mode it becomes a larger checkbox row with
 * a ripple, and a tap toggles the whole day. A long-press selects the day in either mode.
 */
@Composable
fun DayHeader(
    row: ChatRow.Day,
    selecting: Boolean,
    actions: BubbleActions,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val haptic = LocalHapticFeedback.current
    val allSelected = row.check == DayCheck.All
    // True for both Some and All, so a partly selected day also gets the primary-toned check icon.
    val anySelected = row.check != DayCheck.None
    val checkIcon = when (row.check) {
        DayCheck.All -> XionIcons.checkBox
        DayCheck.Some -> XionIcons.indeterminateCheckBox
        DayCheck.None -> XionIcons.checkBoxOutlineBlank
    }
    val pillBg = ChatColors.dayBackground(scheme)
    val pillContent = readableOn(pillBg, scheme.onSurfaceVariant)
    Box(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = pillBg,
            shadowElevation = 1.dp,
        ) {
            // Remembered so press state survives recomposition of the pill.
            val interaction = remember { MutableInteractionSource() }
            // The ripple shows only in selection mode. A long-press outside it gives haptic
            // feedback but no visual press effect.
            val ripple = if (selecting) ripple() else null
            val clickLabel = when {
                !selecting -> null
                allSelected -> "Снять отметку с дня"
                else -> "Отметить весь день"
            }
            // Keyed on row so the callback always reports the current dayKey. The haptic fires
            // before the selection call.
            val onSelect = remember(haptic, actions, row) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    actions.onSelectDay(row.dayKey)
                }
            }
            // Outside selection mode a tap does nothing. The check sits inside the lambda because
            // combinedClickable always needs an onClick. The remember keys include selecting, so
            // the lambda is rebuilt when the mode flips.
            val onToggle = remember(selecting, actions, row) {
                {
                    if (selecting) actions.onToggleDay(row.dayKey)
                }
            }
            val rowModifier = Modifier
                .combinedClickable(
                    interactionSource = interaction,
                    indication = ripple,
                    onClickLabel = clickLabel,
                    onLongClickLabel = "Выбрать весь день",
                    onLongClick = onSelect,
                    onClick = onToggle,
                )
                .then(if (selecting) Modifier.heightIn(min = 48.dp) else Modifier)
                .padding(
                    start = if (selecting) 10.dp else 12.dp,
                    top = if (selecting) 8.dp else 5.dp,
                    end = if (selecting) 14.dp else 12.dp,
                    bottom = if (selecting) 8.dp else 5.dp,
                )
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (selecting) {
                    // The primary color is adjusted for contrast against the pill background. An
                    // empty day uses the label color.
                    val checkTint = if (anySelected)
                        ChatColors.toneWithContrast(scheme.primary, pillBg)
                    else
                        pillContent
                    Icon(
                        imageVector = checkIcon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = checkTint,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = row.label,
                    style = if (selecting) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = pillContent,
                )
                // Marks a day whose messages are not all loaded. It shows only while selecting.
                if (selecting && row.partlyLoaded) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(
                        imageVector = XionIcons.moreHoriz,
                        contentDescription = "Загружены не все сообщения дня",
                        modifier = Modifier.size(20.dp),
                        tint = pillContent,
                    )
                }
            }
        }
    }
}

/**
 * Horizontal padding of a bubble row.
 */
internal val bubbleRowHorizontalPadding = 1.dp
