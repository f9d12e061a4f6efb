package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.ui.games.GameDiceIcon
import ru.garsario.garsario.feature.chats.ui.media.ChatAttachmentComposer
import ru.garsario.garsario.feature.chats.ui.media.EmojiPanel
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun ChatEmojiPanel(onEmoji: (String) -> Unit, onGames: (() -> Unit)?) {
    val colorScheme = MaterialTheme.colorScheme
    // The panel height stays 280 dp whether or not the games button is shown.
    Column(
        Modifier.fillMaxWidth().height(280.dp)
            .background(colorScheme.surfaceContainer),
    ) {
        HorizontalDivider()
        // The mini-games button is shown only when a games handler is supplied.
        if (onGames != null) {
            TextButton(onClick = onGames, modifier = Modifier.align(Alignment.End).padding(end = 8.dp)) {
                GameDiceIcon(colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Мини-игры")
            }
        }
        // Weight 1f gives the emoji grid whatever is left of the fixed 280 dp after the divider
        // and the optional games button.
        EmojiPanel(onEmoji, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

@Composable
private fun BlockedBar(name: String, onUnblock: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Вы заблокировали: $name", color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )
        // The minimum height keeps the unblock button at least 48 dp tall, whatever its text size.
        TextButton(onClick = onUnblock, modifier = Modifier.heightIn(min = 48.dp)) {
            Text("Разблокировать")
        }
    }
}

// The attachment composer wraps the input row; picked media are sent through the view model.
@Composable
private fun InputRow(model: ChatViewModel, state: ChatUiState, recorder: VoiceRecorderState, showEmoji: Boolean, inputFocus: FocusRequester, onToggleEmoji: () -> Unit, onInputFocused: () -> Unit) {
    val title = state.info.title
    // Cached per model, so every recomposition passes the same sendMedia callback instance; a
    // different model yields a new reference.
    val onSendMedia = remember(model) { model::sendMedia }

    // The composer supplies the attach and camera callbacks and the enabled flag; they are
    // forwarded unchanged to the input row.
    ChatAttachmentComposer(
        title = title,
        onSendMedia = onSendMedia,
    ) { onAttach, onCamera, attachEnabled ->
        InputRowWithLauncher(
            model = model,
            inputFocus = inputFocus,
            showEmoji = showEmoji,
            onToggleEmoji = onToggleEmoji,
            onInputFocused = onInputFocused,
            recorder = recorder,
            state = state,
            onAttach = onAttach,
            onCamera = onCamera,
            attachEnabled = attachEnabled,
        )
    }
}
