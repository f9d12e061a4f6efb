package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.TextButton

// Кнопки диалога удаления статуса: отмена и удаление (удаление затем закрывает диалог).
@Composable
private fun DeleteStatusDialogButtons(onCancel: () -> Unit, onDelete: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Отмена") }
    // Delete runs before cancel, so the deletion is requested while the dialog is still shown, and
    // the same cancel callback then closes it.
    Button(onClick = { onDelete(); onCancel() }) { Text("Удалить") }
}

/**
 * Нижний лист выбора чата для отправки статуса. Выбранный чат передаётся в [onPick].
 */
@Composable
fun ShareSheet(chats: List<ChatSummary>, onDismiss: () -> Unit, onPick: (ChatSummary) -> Unit) {
    // The sheet opens fully with no half-expanded stop, so the fixed-height column below shows
    // whole.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Лист занимает 60% высоты экрана.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.6f
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        // The height is fixed, not wrapped: on an 800dp-tall screen the column is 480dp even with
        // one chat or none.
        Column(modifier = Modifier.fillMaxWidth().height(sheetHeight)) {
            Text(
                "Куда отправить", fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            )
            // The weight gives the list only the height left under the title, so long lists scroll
            // inside the sheet.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keys must be unique: duplicate chat ids make LazyColumn throw.
                items(chats, key = { it.id }) { chat ->
                    ShareSheetItem(chat = chat, onPick = onPick)
                }
            }
        }
    }
}

/**
 * Одна строка share-листа: аватар и название чата; нажатие передаёт чат в [onPick].
 */
@Composable
private fun ShareSheetItem(chat: ChatSummary, onPick: (ChatSummary) -> Unit) {
    HapticPressHost(
        onClick = { onPick(chat) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Presence is never shown in this list.
            AvatarCircle(chat.title, url = chat.otherPhone, online = false, diameter = 38.dp)
            Spacer(Modifier.width(12.dp))
            Text(chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
