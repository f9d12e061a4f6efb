/*
 * Renders whichever bottom sheet or dialog the shared `sheet` state holds, and each item acts on
 * the chat through `ChatViewModel`. Each action either clears the state to close the sheet or
 * swaps in another `ChatSheet`, so the next sheet replaces the current one with no close step in
 * between. Delete does not act directly: it opens a confirmation by writing to the `dialog` state.
 * Copying needs a suspend clipboard call, so it runs on the caller's coroutine scope and reports
 * through the caller's snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import android.content.ClipData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The six emoji offered as one-tap reactions, laid out in a single row at the top of the actions
 * sheet.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * The sheet [sheet] holds, over the chat: message actions (in a moderated chat, with publishing),
 * forwarding, an unsent message, text to select; [onReport] starts a report on a message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatSheets(
    model: ChatViewModel,
    state: ChatUiState,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onReport: (ChatMessage) -> Unit,
) {
    // Clearing the shared state is what hides every sheet here, because the `when` below then
    // draws nothing.
    val close = { sheet.value = null }
    // Actions and Moderation share one sheet and differ only in the moderation flag, which adds
    // the publish item.
    when (val current = sheet.value) {
        null -> Unit
        is ChatSheet.Actions -> MessageActionsSheet(model, state, current.m, sheet, dialog, snackbar, scope, false, onReport)
        is ChatSheet.Moderation -> MessageActionsSheet(model, state, current.m, sheet, dialog, snackbar, scope, true, onReport)
        is ChatSheet.Pending -> ModalBottomSheet(onDismissRequest = close) {
            // Each action closes the sheet first, then hands the unsent message to the model.
            SheetItem(XionIcons.refresh, "Отправить ещё раз") { close(); model.retryPending(current.m) }
            SheetItem(XionIcons.deleteOutline, "Удалить") { close(); model.dropPending(current.m) }
        }
        is ChatSheet.Forward -> ModalBottomSheet(onDismissRequest = close) {
            // The target list is capped at 480 dp so a long chat list scrolls inside the sheet.
            Text("Переслать в…", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Targets are keyed by chat id and re-read from the model on each composition. A
                // tap forwards only this sheet's message to the one chosen chat.
                items(model.forwardTargets(), key = { it.id }) { target ->
                    ListItem(
                        headlineContent = { Text(target.peerName ?: target.title ?: "Чат", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        modifier = Modifier.clickable { close(); model.forwardMany(listOf(target), current.single) },
                    )
                }
            }
        }
        is ChatSheet.SelectText -> AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Готово") } },
            title = { Text("Выделить текст") },
            text = { SelectionContainer { Text(current.text) } },
        )
    }
}

/**
 * The action list for one message. Which items appear depends on authorship, text, read-only
 * state, pin rights, selectability and delete rights.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageActionsSheet(
    model: ChatViewModel,
    state: ChatUiState,
    m: ChatMessage,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    moderation: Boolean,
    onReport: (ChatMessage) -> Unit,
) {
    val close = { sheet.value = null }
    val clipboard = LocalClipboard.current
    // Authorship is judged by comparing the sender id with the signed-in user's id.
    val mine = m.senderId == state.me?.id
    // Blank text counts as none, so copy, select, publish and edit are hidden for messages without
    // readable text.
    val text = m.text?.takeIf { it.isNotBlank() }
    ModalBottomSheet(onDismissRequest = close) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tap closes the sheet and sends that emoji as a reaction.
            QUICK_REACTIONS.forEach { emoji ->
                TextButton(onClick = { close(); model.react(m, emoji) }) { Text(emoji, fontSize = 24.sp) }
            }
        }
        // Publishing is offered only in moderation mode and only for messages with text.
        if (moderation && text != null) SheetItem(XionIcons.newspaper, "Опубликовать") { close(); model.publish(text) }
        // Replying is hidden in read-only chats.
        if (!state.info.readOnly) SheetItem(XionIcons.replyOutlined, "Ответить") { close(); model.startReply(m) }
        if (text != null) {
            SheetItem(XionIcons.copyAllOutlined, "Копировать") {
                close()
                // The clipboard write suspends, so it runs on the caller's scope after the sheet
                // closes. A failure is swallowed and simply shows no "copied" notice.
                scope.launch {
                    runCatching { clipboard.setClipEntry(ClipData.newPlainText("Сообщение", text).toClipEntry()) }
                        .onSuccess { snackbar.showSnackbar("Скопировано") }
                }
            }
            // Swaps this sheet for the text-selection dialog directly, without closing first.
            SheetItem(XionIcons.title, "Выделить текст") { sheet.value = ChatSheet.SelectText(text) }
        }
        // Swaps in the forward sheet for this single message.
        SheetItem(XionIcons.forward, "Переслать") { sheet.value = ChatSheet.Forward(m) }
        // Only the author can edit, and only messages that have text and were not forwarded from
        // elsewhere.
        if (mine && text != null && m.forwardedFrom == null) SheetItem(XionIcons.edit, "Изменить") { close(); model.startEdit(m) }
        // A pinned message shows a single unpin item. Otherwise there is one pin item per duration
        // in `ChatPins.DURATIONS`.
        if (state.canPin(m)) {
            if (state.isPinned(m)) {
                SheetItem(XionIcons.pushPinOutlined, "Открепить") { close(); model.unpin(m) }
            } else {
                ChatPins.DURATIONS.forEach { duration ->
                    SheetItem(XionIcons.pushPin, "Закрепить на ${duration.label}") { close(); model.pin(m, duration) }
                }
            }
        }
        if (mine) SheetItem(XionIcons.infoOutline, "Информация") { close(); model.openMessageInfo(m) }
        if (!mine) SheetItem(XionIcons.Flag, "Пожаловаться") { close(); onReport(m) }
        if (ChatFeed.canSelect(m)) SheetItem(XionIcons.checkCircle, "Выбрать") { close(); model.toggleSelect(m) }
        // The sheet closes before the confirmation opens. The plan holds just this message with
        // zero undeletable ones, because `canDelete` already passed.
        if (ChatFeed.canDelete(m, state.me)) {
            SheetItem(XionIcons.deleteOutline, "Удалить") {
                close()
                dialog.value = ChatDialog.DeleteSelected(DeletePlan(listOf(m), 0))
            }
        }
    }
}

@Composable
private fun SheetItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // One full-width clickable row. The icon has no content description, so the label alone is
    // announced.
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
