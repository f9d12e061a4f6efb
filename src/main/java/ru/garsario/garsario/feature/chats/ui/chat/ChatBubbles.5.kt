package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.ui.motion.Icon

/** Цвет галочки «прочитано» поверх фото. */
private val READ_ON_PHOTO = Color(0xFF8FD8FF)

/** Цитата исходного сообщения над ответом. */
@Composable
private fun Quote(
    m: ChatMessage,
    fg: Color,
    accent: Color,
    interactive: Boolean,
    actions: BubbleActions,
    visible: Boolean,
) {
    val original = rememberQuotedOriginal122(m, visible)
    // Сообщение, скрытое жалобой, в цитате не показывается.
    val hidden = LocalChatQuoteContext122.current?.hidden
        ?.contains(ReportKeys.key(ReportTargetType.Message, m.replyToId ?: "")) == true
    // IntrinsicSize.Min sizes the row to its content, so the fillMaxHeight accent stripe matches
    // the quote's height instead of stretching to the maximum constraint.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.12f))
            .then(
                if (interactive) Modifier.clickable(onClickLabel = "Перейти к сообщению") {
                    actions.onQuoteTap(m)
                } else Modifier
            )
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        // A hidden original overrides everything: no sender, a placeholder text and no
        // attachments. Otherwise the loaded original wins, and the copy stored on the reply is
        // used when it is null. The deleted flag is passed either way.
        ChatAttachmentPreview122(
            if (hidden) null else original?.senderName ?: m.replyToSender,
            if (hidden) "Сообщение недоступно" else original?.text ?: m.replyToText,
            if (hidden) emptyList() else original?.attachments ?: emptyList(),
            Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            m.replyToDeleted,
            fg,
            fg,
            2,
        )
    }
}

/** Подвал пузыря: отметка правки, время и статус доставки. */
@Composable
private fun Footer(
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
) {
    val m = row.message
    val tint = if (overlay) Color.White else meta
    Row(
        modifier.then(
            if (overlay) Modifier
                .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp)
            else Modifier
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (m.editedAt != null) {
            Text(
                "изменено",
                color = tint,
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            RuFormats.messageTime(m.createdAt),
            color = tint,
            style = MaterialTheme.typography.labelMedium,
        )
        val delivery = row.delivery
        if (delivery != null) {
            // Outside the overlay the tick starts from the own-message tick color. On a photo it
            // starts from white.
            val look = deliveryLook(delivery, if (!overlay) colors.mineTick else tint, colors)
            // On a photo the base tint is white, so the read state gets a fixed light blue to stay
            // distinct from the other ticks.
            val tickColor = if (overlay && delivery == Delivery.Read) READ_ON_PHOTO else look.color
            Spacer(Modifier.width(3.dp))
            // The word is the icon's content description only when it is not also shown as text,
            // so it is announced once.
            Icon(look.icon, if (!row.withWord) look.word else null, Modifier.size(16.dp), tickColor)
            if (row.withWord) {
                Spacer(Modifier.width(4.dp))
                Text(
                    look.word,
                    color = tickColor,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
