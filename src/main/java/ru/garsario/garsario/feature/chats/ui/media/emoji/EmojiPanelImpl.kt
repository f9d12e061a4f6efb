/*
 * Embeds the emoji2 EmojiPickerView in Compose as a full-width, fixed-height panel and passes each
 * picked emoji string to a callback. The view is themed light or dark from the app palette, and a
 * palette flip builds a fresh view.
 */
package ru.garsario.garsario.feature.chats.ui.media.emoji

import android.view.ContextThemeWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import ru.garsario.garsario.R
import ru.garsario.garsario.core.theme.localAppPalette

private const val COLUMNS = 7

/** Visible grid rows. */
private const val ROWS = 4.6f

private val PANEL_HEIGHT: Dp = 280.dp

@Composable
fun EmojiPanelImpl(onEmoji: (String) -> Unit, modifier: Modifier) {
    // The listener is attached only once, in the factory, so reading the lambda through this state
    // lets a later onEmoji reach the existing view without rebuilding it.
    val currentOnEmoji by rememberUpdatedState(onEmoji)
    val dark = localAppPalette.current.isDark
    // The picker's theme is fixed when it is created, so rebuild it when the palette flips.
    key(dark) {
        AndroidView(
            factory = { ctx ->
                // Theme the picker to match the app palette.
                val themed = ContextThemeWrapper(
                    ctx,
                    if (dark) R.style.media_EmojiPickerDark else R.style.media_EmojiPickerLight,
                )
                EmojiPickerView(themed).apply {
                    emojiGridColumns = COLUMNS
                    // A fractional row count leaves the last row partly visible.
                    emojiGridRows = ROWS
                    // Each pick forwards the emoji's string to the newest callback.
                    setOnEmojiPickedListener { item -> currentOnEmoji(item.emoji) }
                }
            },
            modifier = modifier
                .fillMaxWidth()
                .height(PANEL_HEIGHT)
                .background(MaterialTheme.colorScheme.surfaceContainer)
        )
    }
}
