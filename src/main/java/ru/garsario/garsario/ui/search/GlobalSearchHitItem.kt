/*
 * Renders one message search hit as a clickable row in a lazy list: the sender's avatar, then a
 * weighted column with the chat title, the sender and time, an optional category and a text
 * preview. The hit comes from items at the index the list supplies, and tapping the row passes it
 * to onMessage.
 */
package ru.garsario.garsario.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.ui.avatar.UserAvatar

internal class GlobalSearchHitItem(val items: List<GlobalSearch093Hit>, val onMessage: (GlobalSearch093Hit) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val hit = items[index]
        val msg = hit.message
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onMessage(hit) }
                    .padding(vertical = 8.dp)
                    .testTag("global-hit-${hit.key}"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val finalName = msg.senderName.orEmpty()
            // orEmpty turns a null name into an empty string, and ifBlank then swaps an empty or
            // whitespace-only name for a fixed label. The avatar and the subtitle both use this
            // label.
            val senderLabel = finalName.ifBlank { "Автор" }
            UserAvatar(
                url = msg.senderAvatarUrl,
                name = senderLabel,
                size = 44.dp,
                userId = msg.senderId,
            )
            // Weight 1f lets the column take all the width the 44 dp avatar and the 12 dp gap
            // leave.
            Column(modifier = Modifier.weight(1f)) {
                val title = msg.chatTitleOrDefault
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                val time = HumanDate.chatListStamp(msg.createdAt)
                Text(
                    text = "$senderLabel · $time",
                    style = MaterialTheme.typography.labelMedium,
                )
                val category = hit.category
                // When the hit has no category, no line is drawn, so the column has no gap.
                if (category != null) {
                    Text(
                        text = category.title,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // A null or blank text uses the category title, or a fixed word when there is no
                // category either.
                val text = msg.text.orEmpty()
                // Blank messages fall back to the category title
                val preview = text.ifBlank { hit.category?.title ?: "Сообщение" }
                // Long previews stop after three lines and end with an ellipsis.
                Text(
                    text = preview,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
