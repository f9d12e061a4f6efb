/*
 * Decides whether a voice-playback bar should show and draws it from a VoicePlayer.State snapshot.
 * showVoiceBar returns true only when the state has both a key and a chat id and that chat id
 * differs from currentChatId, so a null currentChatId shows the bar for any chat-bound track.
 * VoicePlaybackBar keeps no state of its own. Every visual comes from the passed state, and the
 * three taps go to onToggle, onOpen and onClose for the caller to handle. The bar changes only
 * when the caller passes a new state.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/** Видна, пока у плеера голосового есть трек, и он НЕ из текущего открытого чата. */
fun showVoiceBar(state: VoicePlayer.State, currentChatId: String?): Boolean =
    state.key != null && state.chatId != null && state.chatId != currentChatId

/** Полоса голосового во всю ширину: пауза/продолжение, отправитель (тап открывает
 *  его чат), закрытие и тонкий индикатор прогресса снизу. */
@Composable
fun VoicePlaybackBar(
    state: VoicePlayer.State,
    onToggle: () -> Unit,
    onClose: () -> Unit,
    onOpen: () -> Unit,
) {
    // Captured once for the background and progress colors, while the buttons and icons read
    // MaterialTheme.colorScheme directly, which yields the same scheme in this composition.
    val scheme = MaterialTheme.colorScheme
    // Stacks the control row above the progress line. Progress is positionMs divided by
    // durationMs, clamped to 0..1: 15000 of 60000 ms gives 0.25, 70000 of 60000 clamps to 1, and a
    // zero or negative duration yields 0 instead of dividing by it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(scheme.primary),
    ) {
        // The row is at least 56dp tall and centers its three parts vertically: the toggle, the
        // sender area and the close button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Минимальная высота полосы, содержимое выровнено по центру.
                .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Глиф меняется pause↔▶ в зависимости от состояния.
            IconButton(
                onClick = onToggle,
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // Both the glyph and its spoken description follow state.playing, so accessibility
                // services announce the action a tap will perform.
                Icon(
                    if (state.playing) XionIcons.pause else XionIcons.playArrow,
                    if (state.playing) "Приостановить голосовое" else "Продолжить голосовое",
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }

            // weight(1f) gives the sender area all the width left after the two fixed 48dp
            // buttons, so a long name shrinks here rather than pushing the close button out. The
            // whole area is one tap target calling onOpen.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClickLabel = "Открыть чат голосового", onClick = onOpen)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Overlays a small mic badge on the avatar; the badge aligns itself to the
                // bottom-end corner instead of the box's top-start default.
                Box(contentAlignment = Alignment.TopStart) {
                    // At 38dp plus 6dp padding above and below, the avatar needs 50dp and fits
                    // within the row's 56dp minimum.
                    UserAvatar(state.senderAvatar, state.senderName, size = 38.dp, userId = state.senderId)
                    Icon(
                        XionIcons.mic,
                        "Голосовое сообщение",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(16.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                // Kept to one line with an ellipsis, so a long name is cut to the width that
                // weight(1f) leaves.
                Text(
                    text = state.senderName,
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // Only forwards to onClose; stopping playback or hiding the bar is left to the caller.
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Icon(
                    Icons.Rounded.Close,
                    "Закрыть голосовое",
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        // На всю ширину бара; тонкая (3dp).
        LinearProgressIndicator(
            progress = {
                if (state.durationMs <= 0) 0f
                else (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
            },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = scheme.onPrimary,
            trackColor = scheme.onPrimary.copy(alpha = 0.2f),
        )
    }
}
