@file:JvmName("ChatScreenKt")

package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecordingBar
import ru.garsario.garsario.ui.motion.Surface

// Bottom area of the chat screen: the blocked notice, or the input area with its
// edit banner, reply preview, mention panel and emoji panel.
@Composable
private fun BottomArea(
    model: ChatViewModel,
    state: ChatUiState,
    recorder: VoiceRecorderState,
    showEmoji: Boolean,
    inputFocus: FocusRequester,
    onToggleEmoji: () -> Unit,
    onInputFocused: () -> Unit,
    onGames: () -> Unit,
) {
    Surface(
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
                ),
        ) {
            // A blocked peer replaces the whole input area; tapping the bar unblocks.
            if (state.peerBlocked) {
                BlockedBar(
                    text = state.info.title,
                    onClick = { model.unblockPeer() },
                )
            } else {
                // The edit banner and reply preview are independent, so both can show, with the
                // edit banner on top.
                state.editing?.let { EditBanner(onClick = { model.cancelEditing() }) }
                state.replyTo?.let { reply ->
                    ReplyPreview(message = reply, onClick = { model.cancelReply() })
                }
                // These flows are collected only while the peer is not blocked, because they sit
                // inside this branch.
                val mentionsActive by model.mentionsActive.collectAsStateWithLifecycle()
                val mentionCandidates by model.mentionCandidates.collectAsStateWithLifecycle()
                val mentionsLoading by model.mentionsLoading.collectAsStateWithLifecycle()
                val mentionsError by model.mentionsError.collectAsStateWithLifecycle()
                // The mention panel stays hidden while recording or in a read-only chat, even if
                // mentionsActive is true.
                if (mentionsActive && !recorder.recording && !state.info.readOnly) {
                    ChatMentionPanel(
                        candidates = mentionCandidates,
                        loading = mentionsLoading,
                        error = mentionsError,
                        onSelect = { candidate -> model.insertMention(candidate) },
                        onDismiss = { model.dismissMentions() },
                    )
                }
                Box(
                    Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Recording swaps the input row for the recording bar in the same padded slot.
                    if (recorder.recording) {
                        VoiceRecordingBar(state = recorder, modifier = Modifier.fillMaxWidth())
                    } else {
                        InputRow(model, state, recorder, showEmoji, inputFocus, onToggleEmoji, onInputFocused)
                    }
                }
                // While recording, the emoji panel is hidden but showEmoji is left as it is, so
                // the panel returns once recording ends.
                if (showEmoji && !recorder.recording) {
                    ChatEmojiPanel(onEmoji = { model.insertEmoji(it) }, onGames = onGames)
                }
            }
        }
    }
}
