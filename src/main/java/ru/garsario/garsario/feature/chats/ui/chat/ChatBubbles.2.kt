/*
 * Lays out one chat message row: in selection mode a fixed-width marker column comes first, then a
 * weighted box holding either a call record or a text bubble, all over a rounded card whose
 * background is animated. The row's selection and pick flags feed the card tint and the marker
 * icon, while the caller supplies the text, colours, actions and width limits and passes them on
 * unchanged. The file also defines a predicate that is true only when a message has attachments
 * and every one of them is an image or a video, so an empty attachment list gives false.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/* ───────────────────────── row: selection marker + bubble ───────────────────────── */

@Composable
fun MessageRowItem(
  row: ChatRow.Message,
  selecting: Boolean,
  info: ChatInfo,
  meUserId: String,
  colors: BubbleColors,
  actions: BubbleActions,
  text: String,
  maxWidth: Float,
  compact: Boolean,
) {
  val scheme = MaterialTheme.colorScheme
  val press = remember { MutableInteractionSource() }
  val dragging by press.collectIsDraggedAsState()
  // The tint is chosen in priority order: a selected row in selection mode wins, then a drag on a
  // message that is neither deleted nor system, otherwise transparent. Each change fades over 150
  // ms.
  val cardBg = animateColorAsState(
    if (selecting && row.selected) scheme.secondaryContainer.copy(alpha = 0.42f)
    else if (dragging && !row.message.deleted && !row.message.system) scheme.surfaceContainerHighest
    else Color.Transparent,
    tween(150), label = "selcard",
  )
  // The outer 6 dp padding is applied before the background, so the card is inset from the screen
  // edge. The inner 2 dp padding keeps the content off the card's rounded edge.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 6.dp)
      .background(cardBg.value, RoundedCornerShape(12.dp))
      .padding(horizontal = 2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The 36 dp slot exists only in selection mode, so outside it the bubble starts at the row's
    // left edge.
    if (selecting) {
      // Кружок — инлайн-колонка слева от сообщения, тот же слот
      // для каждого пузыря — Bubble-Row всегда начинается от неё.
      Box(modifier = Modifier.width(36.dp), contentAlignment = Alignment.Center) {
        // The slot is laid out even when the row is not selectable, so every row keeps the same
        // indent. The picked flag chooses between a filled check in primary and an empty circle in
        // onSurfaceVariant.
        if (row.selectable) Icon(
          if (row.picked) XionIcons.checkCircle else XionIcons.radioButtonUnchecked,
          null,
          modifier = Modifier.size(24.dp),
          tint = if (row.picked) scheme.primary else scheme.onSurfaceVariant,
        )
      }
    }
    // Box с weight ограничивает ширину пузыря остатком строки после кружка выбора.
    Box(modifier = Modifier.weight(1f)) {
      // Messages of kind "call" skip the text, maxWidth and compact arguments.
      if (row.message.kind == "call") {
        CallRecord(message = row.message, info = info, notSelecting = !selecting, colors = colors, actions = actions)
      } else {
        // The message counts as incoming whenever its senderId differs from meUserId.
        Bubble(
          message = row.message,
          text = text,
          notSelecting = !selecting,
          isIncoming = row.message.senderId != meUserId,
          colors = colors,
          maxWidth = maxWidth,
          compact = compact,
          actions = actions,
        )
      }
    }
  }
}

/** Только картинки/видео (без файлов и голосовых). */
fun isVisualMedia(m: ChatMessage) =
  m.attachments.isNotEmpty() && m.attachments.all { it.kind == "image" || it.kind == "video" }
