/*
 * Renders two bars for the chat screen: a strip for pinned messages and a banner for a call in
 * progress. PinnedBar turns one pinned message into a one-line summary and, when more than one is
 * pinned, draws a segmented position indicator and an "N of M" label. OngoingCallBanner is a
 * full-width tappable bar whose icon and wording switch between voice and video. Both hold no
 * state; the caller passes in the data and the click handlers.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface

@Composable
private fun PinnedBar(
    pinned: MessageModel,
    senderName: String,
    extraCount: Int,
    indexInSet: Int,
    onClick: () -> Unit,
    canUnpin: Boolean,
    onUnpin: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Order sets priority: voice, then poll, then media, then text. So a message with both a poll
    // and text shows the poll question, and a text-only message with blank text falls back to a
    // generic label.
    val summary = pinned.voice?.let { "Голосовое сообщение" }
        ?: pinned.poll?.let { "Опрос: ${it.question}" }
        ?: pinned.media?.let { "Файл" }
        ?: pinned.text.ifBlank { "Сообщение" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClickLabel = "Перейти к закреплённому сообщению", onClick = onClick)
            .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With zero or one pinned message the indicator and its spacer are skipped, so the pin
        // icon starts right at the 12dp start padding.
        if (extraCount > 1) {
            // One segment per pinned message, the current one highlighted.
            Column(
                modifier = Modifier
                    .height(36.dp)
                    .width(3.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (i in 0 until extraCount) {
                    // Each segment takes an equal share of the 36dp column after the 2dp gaps.
                    // With extraCount 3 that is (36 - 2*2) / 3 ≈ 10.7dp per segment, and the
                    // segment whose index equals indexInSet gets full primary colour.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(
                                color = if (i == indexInSet) scheme.primary else scheme.primary.copy(alpha = 0.30f),
                                shape = RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        Icon(
            XionIcons.pushPin,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = scheme.primary,
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) {
                    // The sender name appears only in this accessibility description, not on
                    // screen; merging lets the summary column be read as one item.
                    contentDescription = "$senderName: $summary"
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (extraCount > 1) {
                // indexInSet is zero-based, so indexInSet 0 with extraCount 3 reads "1 of 3",
                // matching the first highlighted segment.
                Text(
                    "Закреплённое ${indexInSet + 1} из $extraCount",
                    style = MaterialTheme.typography.labelMedium,
                    color = ChatColors.toneWithContrast(scheme.primary, scheme.surface),
                    maxLines = 1,
                )
            }
            Text(
                summary,
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The unpin button is a separate click target from the row, so tapping it runs onUnpin,
        // not the row's jump action.
        if (canUnpin) {
            IconButton(onClick = onUnpin) {
                Icon(
                    XionIcons.close,
                    contentDescription = "Открепить",
                    tint = scheme.onSurfaceVariant,
                )
            }
        } else {
            // Without the button, this spacer plus the row's 4dp end padding leaves 16dp before
            // the edge, so the summary text does not run against the border.
            Spacer(Modifier.width(12.dp))
        }
    }
}

@Composable
private fun OngoingCallBanner(
    video: Boolean,
    onJoin: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        color = scheme.primary,
        contentColor = scheme.onPrimary,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 52.dp)
                .semantics(mergeDescendants = true) {
                    // The label is set on the merged row and the icon has no description, so a
                    // screen reader announces the banner as a single button.
                    contentDescription = if (video) {
                        "Есть активный видеозвонок. Нажмите, чтобы присоединиться"
                    } else {
                        "Есть активный звонок. Нажмите, чтобы присоединиться"
                    }
                    role = Role.Button
                }
                .clickable(
                    onClickLabel = if (video) "Присоединиться к видеозвонку" else "Присоединиться к звонку",
                    onClick = onJoin,
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = if (video) XionIcons.cameraCall else XionIcons.phoneOutgoing,
                contentDescription = null,
            )
            // Weight 1f gives the text the width left after the icon and the 8dp gap; it has no
            // line limit, so long text wraps and the row grows past its 52dp minimum.
            Text(
                text = if (video) "Идёт видеозвонок. Нажмите, чтобы присоединиться" else "Идёт звонок. Нажмите, чтобы присоединиться",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
