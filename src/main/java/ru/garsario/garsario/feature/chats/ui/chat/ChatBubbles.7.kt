package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.motion.Icon

/** Запись звонка: значок, заголовок, подпись и время. */
@Composable
private fun CallRecord(
    message: ChatRow.Message,
    info: ChatInfo,
    interactive: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
) {
    val m = message.message
    val call = callFacts(m)
    val look = callRecordLook(call, message.mine)
    val canCall = info.canCall
    val background = if (message.mine) colors.mineBackground else colors.otherBackground
    val textColor = if (message.mine) colors.mineText else colors.otherText
    val metaColor = if (message.mine) colors.mineMeta else colors.otherMeta
    // Alert records tint the icon with the failed colour instead of the text colour.
    val iconTint = if (look.alert) colors.failed else textColor
    val shape = BubbleShape(message.mine, showTail = true)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Only others' bubbles get a border. TAIL_WIDTH is padded on the tail side, at the end for
        // mine and at the start for others, before the inner 12 dp padding. When not interactive,
        // no click or long-press handler is attached.
        Row(
            modifier = Modifier
                    .widthIn(min = 220.dp, max = 300.dp)
                    .clip(shape)
                    .background(background)
                    .then(if (message.mine) Modifier else Modifier.border(1.dp, colors.otherBorder, shape))
                    .then(if (interactive) Modifier.combinedClickable(
                        onClickLabel = if (canCall) "Перезвонить" else null,
                        onLongClickLabel = "Действия с записью",
                        onLongClick = { actions.onLongPress(m) },
                        onClick = { callRecordClick(canCall, actions, m, call) },
                    ) else Modifier)
                    .padding(start = if (message.mine) 0.dp else TAIL_WIDTH, end = if (message.mine) TAIL_WIDTH else 0.dp)
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
                Box(
                    modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(50))
                            .background(textColor.copy(alpha = 0.07f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(look.icon, null, Modifier.size(26.dp), iconTint) }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the 52 dp icon and the 12
                // dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(look.title, color = textColor, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The callback hint replaces the subtitle only on alert records from
                        // others, and only when calling is possible.
                        Text(
                            text = if (look.alert && canCall && !message.mine) "Нажмите, чтобы перезвонить" else look.subtitle,
                            modifier = Modifier.weight(1f),
                            color = metaColor,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(RuFormats.messageTime(m.createdAt), color = metaColor, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
    }
}

/** Нажатие на запись звонка. */
private fun callRecordClick(
    canCall: Boolean,
    actions: BubbleActions,
    m: ChatMessage,
    call: CallFacts,
) {
    // Order matters: when calling is possible, a tap always starts a new call, even on an incoming
    // record with an active call. A tap on an outgoing record does nothing when calling is not
    // possible.
    when {
        canCall -> actions.onStartCall(call.videoBubble)
        // An active call is opened directly; otherwise an incoming record joins by message id.
        call.incoming && m.callActive != null -> actions.onOpenCall(m.callActive)
        call.incoming -> actions.onJoinCall(m.id)
        else -> Unit
    }
}
