package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103

// Цвет отметки «прочитано» поверх фото.
private val READ_ON_PHOTO = Color(0xFF8FD8FF)

/** Строка сообщения в ленте чата: пузырь, свайп для ответа и слой выбора. */
@Composable
fun MessageRowItem(
    row: ChatRow.Message,
    info: ChatInfo,
    myId: String?,
    selecting: Boolean,
    highlighted: Boolean,
    colors: BubbleColors,
    maxBubbleWidth: Dp,
    actions: BubbleActions,
    modifier: Modifier = Modifier,
    youtubeVisible: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    val anchor = rememberFloatingContextAnchor103()
    // Действия, привязывающие контекстное меню к якорю строки.
    val anchoredActions = remember(actions, anchor) {
        // Only these three callbacks are wrapped; every other BubbleActions member passes straight
        // through to actions. The wrapper is rebuilt only when actions or anchor changes.
        object : BubbleActions by actions {
            override fun onLongPress(message: ChatMessage, offset: Offset) {
                // The anchor is updated before anchor.offset is read, so the forwarded offset
                // already reflects this press rather than the previous one.
                anchor.updateFromLocal(offset)
                actions.onLongPress(message, anchor.offset)
            }

            override fun onReactionLongPress(message: ChatMessage, emoji: String, offset: Offset) {
                anchor.updateFromLocal(offset)
                actions.onReactionLongPress(message, emoji, anchor.offset)
            }

            override fun onReactionTap(message: ChatMessage, emoji: String, offset: Offset) {
                anchor.updateFromLocal(offset)
                actions.onReactionTap(message, emoji, anchor.offset)
            }
        }
    }
    // Подсветка найденного: мягко гаснет поверх пузыря.
    val highlight by animateColorAsState(
        if (highlighted) scheme.primary.copy(alpha = 0.18f) else Color.Transparent,
        animationSpec = tween(500), label = "highlight",
    )
    // Фон выбранной строки — на всю ширину строки.
    val pickedBg = if (row.picked) scheme.primary.copy(alpha = 0.14f) else Color.Transparent
    // Calls are detected only by the exact type string "call".
    val isCall = row.message.type == "call"
    Box(
        modifier = modifier
            // Якорь контекстного меню — до fillMaxWidth.
            .then(anchor.modifier)
            .fillMaxWidth()
            .background(pickedBg)
            // Отступ над строкой по группировке ленты.
            .padding(top = ChatFeed.gapAboveDp(row).dp),
        propagateMinConstraints = false,
    ) {
        // Свайп для ответа — только вне режима выбора; звонок и локальное сообщение без ответа.
        SwipeToReply(
            enabled = !selecting && !isCall && !row.message.isLocal,
            onReply = { actions.onSwipeReply(row.message) },
        ) {
            bubbleContent(highlight, selecting, row, scheme, isCall, info, colors, anchoredActions, myId, maxBubbleWidth, youtubeVisible)
        }
        // Слой выбора поверх пузыря: переключает отметку и озвучивает строку для TalkBack.
        if (selecting) {
            val selMod = if (row.selectable) {
                Modifier
                    .toggleable(
                        value = row.picked,
                        role = Role.Checkbox,
                        onValueChange = { actions.onToggleSelected(row) },
                    )
                    .semantics(mergeDescendants = false) {
                        contentDescription = spokenSummary(row)
                    }
            } else {
                // Невыбираемая строка: только глушит жесты, без роли и описания.
                Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass consumes every change before the bubble below sees
                            // it, so taps, long presses and swipes never reach it. The loop ends
                            // only when this pointerInput leaves composition, for example when
                            // selecting turns false.
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
            }
            // matchParentSize takes the row's size after the content is measured, so the overlay
            // never enlarges the row. It is declared after SwipeToReply, so it sits on top and
            // receives input first.
            Box(
                Modifier
                    .matchParentSize()
                    .then(selMod),
            )
        }
    }
}
