/*
 * Builds one row of the chat list: the row colours come from the Material scheme, small helpers
 * turn a chat summary or a found user into text and click lambdas, rowTime makes the time label,
 * and ChatRow draws the row with its preview line. SwipeRowContent fills ChatRow from the list's
 * UI state and actions, so it decides what a tap does. ChatRow only sends taps and long presses to
 * the handlers its flags pick. Every row compares its message time against a `now` passed in by
 * the caller, so all rows in one pass use the same day.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Цвета строки из текущей схемы. */
@Composable
internal fun rowColors(): RowColors {
    // Every colour is read from the current MaterialTheme, so the row follows light and dark
    // schemes. Accent and read ticks share primary, and the selection background is primary at 12%
    // alpha.
    val s = MaterialTheme.colorScheme
    return RowColors(
        accent = s.primary,
        read = s.primary,
        tick = s.onSurfaceVariant,
        alert = s.error,
        meta = s.onSurfaceVariant,
        selectedBg = s.primary.copy(alpha = 0.12f),
    )
}

/** Чат «с собой» (Избранное): собеседник — сам пользователь. */
internal fun isSavedMessages(peerId: String?, myId: String?): Boolean = peerId != null && peerId == myId

/**
 * Returns a lambda instead of calling the action, so the row can keep it as its long-press
 * handler; the menu opens only when the lambda runs.
 */
internal fun chatMenuAction(actions: ChatsListActions, summary: ChatSummary): () -> Unit =
    { actions.onContextMenu(summary) }

/**
 * Falls back to the login label when the full name is empty or only whitespace.
 */
internal fun pickHeadline(pick: UserPick): String = pick.fullName.ifBlank { pick.loginLabel }

/**
 * Empty when the pick has no login; otherwise shows the login label, not the raw login.
 */
internal fun pickSupporting(pick: UserPick): String = pick.login?.let { pick.loginLabel }.orEmpty()

/**
 * The pick is ignored, so every found user gets the same trailing label.
 */
internal fun pickTrailing(@Suppress("UNUSED_PARAMETER") pick: UserPick): String = "Написать"

/**
 * Only the user id reaches onUser; the rest of the pick is dropped.
 */
internal fun pickClickAction(actions: ChatsListActions, pick: UserPick): () -> Unit = { actions.onUser(pick.id) }

/** Время последнего сообщения: сегодня — часы, иначе дата. */
internal fun rowTime(at: Instant?, now: Instant?): String {
    // A chat with no last-message time gets an empty label.
    at ?: return ""
    val zone = ZoneId.systemDefault()
    // When now is null, the current instant is used. Both instants are turned into dates in the
    // system zone, so "today" follows the device's calendar and not UTC.
    val today = (now ?: Instant.now()).atZone(zone).toLocalDate()
    // If now is today at 09:00 and at is today at 08:15 local time, the dates match and
    // RuFormats.messageTime gives the clock time. If at is yesterday at 23:50, the dates differ
    // and DAY_MONTH gives only a day and a month.
    return if (at.atZone(zone).toLocalDate() == today) RuFormats.messageTime(at, zone)
    else DAY_MONTH.format(at.atZone(zone))
}

/**
 * Two-digit day and month with no year, so messages from another year show only day and month.
 */
private val DAY_MONTH = DateTimeFormatter.ofPattern("dd.MM")

/**
 * An exhaustive when over PreviewIcon, so a new kind does not compile until it gets a branch here.
 * Missed and unanswered calls share one icon.
 */
private fun previewIcon(i: PreviewIcon): ImageVector = when (i) {
    PreviewIcon.Photo -> XionIcons.photoOutlined
    PreviewIcon.Video -> XionIcons.videocamOutlined
    PreviewIcon.Voice -> XionIcons.mic
    PreviewIcon.File -> XionIcons.insertDriveFileOutlined
    PreviewIcon.Call -> XionIcons.call
    PreviewIcon.VideoCall -> XionIcons.videocam
    PreviewIcon.CallMissed, PreviewIcon.CallNoAnswer -> XionIcons.callMissed
}

/**
 * Строка списка чатов: аватар, название, превью последнего сообщения (или [highlight], или «печатает»),
 * время, счётчик непрочитанного, значки закрепления и «без звука».
 */
@Composable
internal fun ChatRow(
    summary: ChatSummary,
    preview: ChatPreview,
    highlight: String?,
    selected: Boolean,
    selectable: Boolean,
    now: Instant?,
    colors: RowColors,
    onOpenMenu: () -> Unit,
    onToggleSelect: () -> Unit,
    onOpen: () -> Unit,
    typing: String? = null,
    onAvatar: (() -> Unit)? = null,
) {
    // The title is computed once and used for the avatar initials, the visible title and the
    // spoken description.
    val title = chatDisplayTitle(summary)
    // A long press toggles selection while selecting, and opens the menu otherwise. The merged
    // semantics description uses the same order as the visible second line: typing, then
    // highlight, then the spoken preview.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) colors.selectedBg else Color.Transparent)
            .combinedClickable(onClick = onOpen, onLongClick = if (selectable) onToggleSelect else onOpenMenu)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$title. ${typing ?: highlight ?: preview.spoken}" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar box is clickable only when onAvatar is given. Without it, taps on the avatar
        // reach the row's own onOpen.
        Box(
            if (onAvatar != null) Modifier.combinedClickable(onClick = onAvatar) else Modifier,
        ) {
            // avatarNameParts runs once per name part. Only group chats get the group fallback
            // icon. userId prefers the peer id and falls back to the chat id.
            UserAvatar(
                summary.avatarUrl,
                firstName = avatarNameParts(title).first,
                lastName = avatarNameParts(title).second,
                size = 52.dp,
                fallbackIcon = if (summary.isDirect) null else XionIcons.group,
                userId = summary.peerId ?: summary.id,
            )
            // The check mark sits on a surface-coloured circle at the avatar's bottom-end corner,
            // so it stays readable over the photo.
            if (selected) {
                Icon(
                    XionIcons.checkCircle, null,
                    Modifier.align(Alignment.BottomEnd).size(20.dp)
                        .background(MaterialTheme.colorScheme.surface, CircleShape),
                    tint = colors.accent,
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the space that is left, so the muted icon and the
                // time stay at the end; a long title is cut with an ellipsis.
                Text(
                    title, Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (summary.muted) Icon(XionIcons.volumeOff, "Без звука", Modifier.padding(start = 4.dp).size(16.dp), tint = colors.meta)
                Text(rowTime(summary.lastAt, now), color = colors.meta, style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        // Typing text takes priority over a search highlight, and the highlight
                        // takes priority over the normal preview.
                        typing != null -> Text(typing, color = colors.accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        highlight != null -> Text(highlight, color = colors.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        else -> PreviewLine(preview, colors)
                    }
                }
                if (summary.pinned) Icon(XionIcons.pushPin, "Закреплён", Modifier.size(16.dp), tint = colors.meta)
                // The badge is grey (meta) for muted chats and accent otherwise. The minimum width
                // of 22dp keeps a single digit in a round badge.
                if (summary.hasUnread) {
                    Box(
                        Modifier.padding(start = 6.dp).widthIn(min = 22.dp)
                            .background(if (summary.muted) colors.meta else colors.accent, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When hasUnread is true but the count is zero, the badge is drawn without
                        // a number.
                        Text(
                            if (summary.unread > 0) summary.unread.toString() else "",
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Its children land inside the caller's Row, so ticks, prefix, icon and text line up in that
 * order.
 */
@Composable
private fun PreviewLine(p: ChatPreview, colors: RowColors) {
    // Sent shows a single tick and any other tick state shows a double tick; only Read uses the
    // read colour.
    p.ticks?.let { t ->
        Icon(
            if (t == LastTicks.Sent) XionIcons.done else XionIcons.doneAll, t.spoken,
            Modifier.padding(end = 2.dp).size(16.dp),
            tint = if (t == LastTicks.Read) colors.read else colors.tick,
        )
    }
    // The prefix has no ellipsis, so the preview text after it shrinks first.
    p.prefix?.let { Text(it, color = MaterialTheme.colorScheme.onSurface, maxLines = 1) }
    // The media icon turns to the alert colour together with an alert text, for example a missed
    // call.
    p.icon?.let { Icon(previewIcon(it), null, Modifier.padding(end = 2.dp).size(16.dp), tint = if (p.alert) colors.alert else colors.meta) }
    // For the text colour, alert wins over accent, and accent wins over the plain meta colour.
    Text(
        p.text,
        color = when {
            p.alert -> colors.alert
            p.accent -> colors.accent
            else -> colors.meta
        },
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Строка чата внутри свайпа: выбор, «печатает», аватар, открытие и меню берутся из [state] и [actions]. */
@Composable
internal fun SwipeRowContent(
    summary: ChatSummary,
    state: ChatsListUiState,
    now: Instant?,
    colors: RowColors,
    rows: SwipeRows,
    actions: ChatsListActions,
) {
    // A swipe row never shows a search highlight. Its preview is built from the summary and the
    // user's own id, and typing text is looked up by chat id.
    ChatRow(
        summary = summary,
        preview = chatPreview(summary, state.myId),
        highlight = null,
        selected = summary.id in state.selected,
        // A long press opens the chat menu, whose «Выбрать» starts selecting; while selecting it toggles.
        selectable = state.selecting,
        now = now,
        colors = colors,
        onOpenMenu = chatMenuAction(actions, summary),
        onToggleSelect = { actions.onToggleSelect(summary) },
        onOpen = {
            when {
                // A tap on an open row only closes it.
                rows.anyOpen -> rows.closeAll()
                // The open-row check comes first, so a tap that only closes a swiped row does not
                // also toggle selection or open the chat.
                state.selecting -> actions.onToggleSelect(summary)
                else -> actions.onOpenChat(summary)
            }
        },
        typing = state.typing[summary.id],
        onAvatar = { actions.onAvatar(summary) },
    )
}
