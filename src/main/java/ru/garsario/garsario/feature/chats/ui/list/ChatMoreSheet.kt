/*
 * Builds the chat list's row menus: swipe buttons made from swipe kinds, a floating per-chat menu
 * with a confirmation dialog for items that need one, and the archive entry row. ChatMenusHost
 * reads the shared ChatMenus state (more, confirm, anchors) and looks the chat up again by id. It
 * then composes ChatMoreSheet, which renders MoreSheetContent with SheetHeader and one MoreRow per
 * item. Picking an item first clears more, then hands Select and Info to the caller, stores a
 * pending confirm, or runs commands.more directly. While confirm is set, ConfirmDialog is shown;
 * it clears confirm before running the command.
 */
package ru.garsario.garsario.feature.chats.ui.list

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.groupCardColor

/**
 * Chat row menus: swipe buttons, the floating chat menu with its confirm dialog,
 * and the archive entry row.
 */

/** Maps swipe kinds to swipe buttons; call kinds get short labels. */
fun swipeButtons(kinds: List<SwipeKind>, onKind: (SwipeKind) -> Unit): List<SwipeButton> = kinds.map { k ->
    SwipeButton(
        label = swipeLabel(k),
        icon = swipeIcon(k),
        color = if (swipeIsGreen(k)) SwipeColors.Green else SwipeColors.Gray,
        allowFullSwipe = swipeAllowsFull(k),
        displayLabel = when (k) {
            // Only the two call kinds get a shorter displayLabel. The label field still holds
            // swipeLabel(k), so label and displayLabel can differ only for these two kinds.
            SwipeKind.AudioCall -> "Аудио"
            SwipeKind.VideoCall -> "Видео"
            else -> swipeLabel(k)
        },
    ) { onKind(k) }
}

/**
 * This when is used as an expression and has no else branch, so each new SwipeKind needs its own
 * icon branch here or the code will not compile.
 */
private fun swipeIcon(k: SwipeKind): ImageVector = when (k) {
    SwipeKind.AudioCall -> XionIcons.call
    SwipeKind.VideoCall -> XionIcons.videocam
    SwipeKind.Unread -> XionIcons.markChatUnread
    SwipeKind.Read -> XionIcons.markChatRead
    SwipeKind.Pin -> XionIcons.pushPin
    SwipeKind.Unpin -> XionIcons.pushPinOutlined
    SwipeKind.More -> XionIcons.moreHoriz
    SwipeKind.Archive -> XionIcons.archive
    SwipeKind.Unarchive -> XionIcons.unarchive
}

/**
 * The title goes through chatDisplayTitle, the same function SheetHeader uses, so the info route
 * and the menu header carry the same title.
 */
fun chatInfoRoute(c: ChatSummary) = ChatInfoRoute(
    chatId = c.id,
    title = chatDisplayTitle(c),
    peerId = c.peerId,
    type = c.type,
    systemKey = c.systemKey,
    avatarUrl = c.avatarUrl,
    familyId = c.familyId,
)

/**
 * remember has no keys, so one ChatMenus instance lives for as long as this call site stays in
 * composition. It does not survive configuration changes, because this is plain remember and not
 * rememberSaveable.
 */
@Composable
internal fun rememberChatMenus() = remember { ChatMenus() }

/**
 * Renders the open chat menu held by [menus] and its confirm dialog. The chat is
 * re-resolved through [current]; if it is gone, the menu closes. Items that need
 * confirmation open the dialog first, the rest run through [ChatRowCommands.more].
 * [onSelect] also decides whether selection is offered.
 */
@Composable
internal fun ChatMenusHost(
    menus: ChatMenus,
    current: (String) -> ChatSummary?,
    favorites: Set<String>,
    commands: ChatRowCommands,
    onInfo: (ChatSummary) -> Unit,
    onSelect: ((ChatSummary) -> Unit)? = null,
) {
    // The stored summary may be stale; only its id is used, and fresh data comes from current.
    menus.more?.let { refPinned ->
        val c = current(refPinned.id)
        if (c == null) {
            // The chat has disappeared, so the menu state is cleared during composition and the
            // next recomposition draws no menu.
            menus.more = null
        } else {
            val fav = c.id in favorites
            // Null when no anchor was recorded for this chat; ChatMoreSheet then receives null
            // anchorBounds.
            val anchorRect = menus.anchors[c.id]
            val onClose = remember(menus) { { menus.more = null } }
            // c is a key, so a newer summary for the same id rebuilds the lambda and later actions
            // act on fresh chat data.
            val onPick = remember(onSelect, menus, c, onInfo, commands) {
                { item: MoreItem ->
                    menus.more = null
                    // Select and Info go to the caller; other items may need confirmation first.
                    when {
                        // The safe call yields null when onSelect is absent; the elvis keeps the
                        // branch result Unit.
                        item == MoreItem.Select -> onSelect?.invoke(c) ?: Unit
                        item == MoreItem.Info -> onInfo(c)
                        // more was already cleared above, so only the dialog shows next, holding
                        // the item and the chat as they were at pick time.
                        confirmFor(item, c) != null -> menus.confirm = item to c
                        else -> commands.more(item, c)
                    }
                }
            }
            ChatMoreSheet(
                chat = c,
                favorite = fav,
                onDismiss = onClose,
                onPick = onPick,
                anchorBounds = anchorRect,
                allowSelect = onSelect != null,
            )
        }
    }
    // The pair is destructured into the item and the chat captured when the item was picked.
    menus.confirm?.let { (item, chat) ->
        val spec = confirmFor(item, chat)
        // confirmFor is evaluated again on the stored chat; if it no longer asks for confirmation,
        // the pending confirm is dropped without running the command.
        if (spec == null) {
            menus.confirm = null
        } else {
            val onConfirm = remember(commands, menus, item, chat) {
                {
                    // The dialog state is cleared before the command runs, so the dialog closes
                    // whatever commands.more then does.
                    menus.confirm = null
                    commands.more(item, chat)
                }
            }
            val onDismiss = remember(menus) { { menus.confirm = null } }
            ConfirmDialog(spec, onConfirm, onDismiss)
        }
    }
}

/**
 * Floating context menu for [chat], anchored to [anchorBounds] when given.
 * The body is [MoreSheetContent].
 */
@Composable
internal fun ChatMoreSheet(
    chat: ChatSummary,
    favorite: Boolean,
    onDismiss: () -> Unit,
    onPick: (MoreItem) -> Unit,
    anchorBounds: IntRect? = null,
    allowSelect: Boolean = true,
) {
    // expanded is fixed to true; ChatMenusHost shows or hides the menu by composing this call or
    // not.
    FloatingContextMenu103(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        // onDismiss also serves as the close action of the header button inside the body.
        MoreSheetContent(chat, favorite, onDismiss, onPick, allowSelect = allowSelect)
    }
}

/**
 * Menu body: the header, then the main items, then the destructive items in the
 * error tone.
 */
@Composable
internal fun MoreSheetContent(
    chat: ChatSummary,
    favorite: Boolean,
    onClose: () -> Unit,
    onPick: (MoreItem) -> Unit,
    allowSelect: Boolean = true,
) {
    // Item order and filtering come from the pure menu rule.
    val menu = moreMenu(chat, favorite, allowSelect)
    // The error colour is adjusted for contrast against surfaceContainerHigh, the same adjustment
    // ConfirmDialog makes for its confirm button.
    val dangerC = ChatColors.toneWithContrast(
        MaterialTheme.colorScheme.error,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
    Column(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SheetHeader(chat, onClose)
        Spacer(Modifier.height(12.dp))
        // Main rows pass Color.Unspecified, which MoreRow turns into onSurface.
        menu.main.forEach { item ->
            MoreRow(moreIcon(item), moreTitle(item, chat), Color.Unspecified) { onPick(item) }
        }
        menu.danger.forEach { item ->
            MoreRow(moreIcon(item), moreTitle(item, chat), dangerC) { onPick(item) }
        }
    }
}

/**
 * This when is exhaustive with no else branch; Block and Unblock share one icon and differ only by
 * their title.
 */
private fun moreIcon(item: MoreItem): ImageVector = when (item) {
    MoreItem.Select -> XionIcons.check
    MoreItem.Unread -> XionIcons.markChatUnread
    MoreItem.Read -> XionIcons.markChatRead
    MoreItem.Archive -> XionIcons.archive
    MoreItem.Unarchive -> XionIcons.unarchive
    MoreItem.Mute -> XionIcons.notificationsOffOutlined
    MoreItem.Unmute -> XionIcons.notificationsActiveOutlined
    MoreItem.Info -> XionIcons.infoOutline
    MoreItem.FavoriteAdd -> XionIcons.favoriteBorder
    MoreItem.FavoriteRemove -> XionIcons.favorite
    MoreItem.Clear -> XionIcons.cancelOutlined
    MoreItem.Block -> XionIcons.block
    MoreItem.Unblock -> XionIcons.block
    MoreItem.Delete -> XionIcons.deleteOutline
}

/** Menu header with the avatar, title and close button. */
@Composable
private fun SheetHeader(chat: ChatSummary, onClose: () -> Unit) {
    val title = chatDisplayTitle(chat)
    // The display title is split into two parts, which are passed to the avatar as first and last
    // name.
    val (name, fallback) = avatarNameParts(title)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            url = chat.avatarUrl,
            firstName = name,
            lastName = fallback,
            badgesEligible = !chat.peerBlocked,
            fallbackIcon = if (chat.isDirect) null else XionIcons.group,
            userId = chat.peerId.takeIf { chat.isDirect },
            size = 52.dp,
        )
        Spacer(Modifier.width(16.dp))
        // Up to two lines, ellipsized.
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).semantics { heading() })
        IconButton(
            onClick = onClose,
            modifier = Modifier.size(52.dp),
            colors = IconButtonDefaults.iconButtonColors(containerColor = groupCardColor()),
        ) { Icon(XionIcons.cancel, contentDescription = "Закрыть", modifier = Modifier.size(28.dp)) }
    }
}

/** A menu row: icon and title in [color]; [Color.Unspecified] falls back to onSurface. */
@Composable
private fun MoreRow(icon: ImageVector, title: String, color: Color, onClick: () -> Unit) {
    // Color.Unspecified cannot be used as a tint, so it is swapped for the theme's onSurface
    // before the icon and text use it.
    var textColor = color
    if (textColor == Color.Unspecified) textColor = MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // The icon has no description because the title next to it already names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = textColor)
        }
        Spacer(Modifier.width(16.dp))
        Text(title, color = textColor, fontSize = 18.sp)
    }
}

/** Confirmation dialog for a destructive menu item; the confirm button uses the error tone. */
@Composable
private fun ConfirmDialog(confirm: Confirm, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val destructive = ChatColors.toneWithContrast(
        MaterialTheme.colorScheme.error,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(confirm.button, color = destructive, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Отмена") }
        },
        title = { Text(confirm.title) },
        text = { Text(confirm.text, style = MaterialTheme.typography.bodyLarge) },
    )
}

/**
 * Archive entry row: archive icon, "В архиве" label and the archived-chat count,
 * highlighted with [accent] when any archived chat is unread.
 */
@Composable
fun ArchiveRow(count: Int, unreadChats: Int, accent: Color, meta: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Открыть архив", role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { contentDescription = "В архиве: $count" + if (unreadChats > 0) ", с новыми сообщениями: $unreadChats" else "" }
            .heightIn(min = 60.dp)
            .padding(start = 12.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 60dp icon lane.
        Box(Modifier.width(60.dp), contentAlignment = Alignment.Center) {
            Icon(XionIcons.archiveOutlined, contentDescription = null, modifier = Modifier.size(28.dp), tint = meta)
        }
        Spacer(Modifier.width(12.dp))
        Text("В архиве", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // Count: accent and bold on a 14% accent circle when there are unread chats, otherwise plain meta.
        val hasUnread = unreadChats > 0
        // For example, unreadChats 3 shows the count in accent, bold, on the tinted circle, while
        // unreadChats 0 shows it in meta at normal weight with no background.
        val unreadTone = if (hasUnread) accent else meta
        val fontWeight = if (hasUnread) FontWeight.Bold else FontWeight.Normal
        // The background comes before the padding in the modifier chain, so the circle covers the
        // padded area around the digits.
        Text(
            count.toString(),
            color = unreadTone,
            fontWeight = fontWeight,
            modifier = Modifier
                .then(if (hasUnread) Modifier.background(accent.copy(alpha = 0.14f), CircleShape) else Modifier)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
