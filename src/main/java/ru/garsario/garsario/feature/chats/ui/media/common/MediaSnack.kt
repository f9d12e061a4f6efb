/*
 * Shows the current MediaSnack of a MediaSnackState as a Material snackbar inside a non-focusable
 * popup placed by AboveAnchorCentered with an 8 dp margin. A timer keyed on the snack id dismisses
 * it after 8 seconds if it has an action, or 4 seconds otherwise. The timer, the popup's dismiss
 * request and the action button all end the snack through state.dismiss().
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.TextButton

// A snackbar message with an optional action.
data class MediaSnack(
    val id: Long,
    val text: String,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
)

@Composable
fun MediaSnackPopup(state: MediaSnackState) {
    /**
     * With no current snack nothing is composed, so no timer runs either.
     */
    val snack = state.current ?: return
    LaunchedEffect(snack.id) {
        // С кнопкой действия уведомление держится дольше.
        delay(if (snack.onAction != null) 8_000 else 4_000)
        // The id is checked again so that this timer only closes the snack it was started for, not
        // one that has replaced it.
        if (state.current?.id == snack.id) state.dismiss()
    }
    val density = LocalDensity.current
    val marginPx = with(density) { 8.dp.roundToPx() }
    /**
     * The provider is rebuilt only when the pixel margin changes, such as on a density change.
     */
    val provider = remember(marginPx) {
        AboveAnchorCentered(marginPx)
    }
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = { state.dismiss() },
        properties = PopupProperties(
            focusable = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Snackbar(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            action = snack.actionLabel?.let { label ->
                {
                    // Tapping the action both closes the snack and runs onAction.
                    TextButton(onClick = {
                        state.dismiss()
                        snack.onAction?.invoke()
                    }) { Text(label) }
                }
            },
        ) {
            Text(snack.text)
        }
    }
}
