package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons

private data class DeliveryLook(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
)

// Иконка, цвет и подпись статуса доставки: meta — обычный цвет, свои цвета у «не отправлено» и «прочитано».
private fun deliveryLook(d: Delivery, meta: Color, colors: BubbleColors): DeliveryLook = when (d) {
    Delivery.Sending -> DeliveryLook(XionIcons.accessTime, meta, "отправляется")
    Delivery.Failed -> DeliveryLook(XionIcons.errorOutline, colors.failed, "не отправлено")
    Delivery.Sent -> DeliveryLook(XionIcons.done, meta, "отправлено")
    /**
     * Delivered and Read share the double-check icon and differ only in tint, so the label is what
     * tells them apart for screen readers.
     */
    Delivery.Delivered -> DeliveryLook(XionIcons.doneAll, meta, "доставлено")
    Delivery.Read -> DeliveryLook(XionIcons.doneAll, colors.read, "прочитано")
}

/** Реакции: чипы «emoji N». Тап — снять свою или поставить такую же реакцию. */
@Composable
private fun Reactions(message: ChatMessage, mine: Boolean, myId: String?, fg: Color, accent: Color, interactive: Boolean, actions: BubbleActions) {
    FlowRow(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips follow the map's iteration order. An empty map still leaves the 4dp top padding.
        for ((emoji, users) in message.reactions) {
            // With a null myId no chip counts as the user's own, so every chip is drawn faint and
            // a tap offers to add the same reaction.
            val mineR = myId != null && users.contains(myId)
            val chipShape = RoundedCornerShape(12.dp)
            // Order matters: clip comes before background and clickable so the fill and ripple
            // keep the rounded shape, and padding comes last so the whole chip stays tappable.
            Box(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .clip(chipShape)
                    .background(accent.copy(alpha = if (mineR) 0.30f else 0.12f))
                    .then(
                        if (mineR) Modifier.border(1.dp, accent.copy(alpha = 0.6f), chipShape)
                        else Modifier,
                    )
                    .then(
                        if (interactive) Modifier.clickable(onClickLabel = if (mineR) "Снять реакцию" else "Поставить такую же реакцию") { actions.onReact(message, emoji) } else Modifier,
                    )
                    // Вся плашка описывается как «реакция emoji: N».
                    .semantics(mergeDescendants = false) { contentDescription = "Реакция $emoji: ${users.size}" }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The count is the number of users who chose this emoji.
                Text(text = "$emoji ${users.size}", color = fg, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
