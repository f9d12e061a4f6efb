/*
 * Compose icon for closing the voice playback bar, tinted with the theme's onPrimary colour and
 * carrying an accessibility description.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
internal fun VoicePlaybackBarCloseIcon() {
    Icon(
        XionIcons.close,
        contentDescription = "Закрыть плеер голосового",
        tint = MaterialTheme.colorScheme.onPrimary
    )
}
