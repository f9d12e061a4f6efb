/*
 * Compose send icon for voice recording, with default tint and an accessibility description.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
internal fun VoiceRecordingSendIcon() {
    Icon(XionIcons.send, contentDescription = "Отправить")
}
