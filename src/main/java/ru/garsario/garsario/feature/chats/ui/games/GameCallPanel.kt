/*
 * Reads the call engine's state flow with lifecycle-aware collection, so the row recomposes on
 * each change. Every button only forwards to the engine: setScreenOpen(true), leave, or
 * startGameCall with the chat id, title, direct flag and target ids passed through unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Icon contents are top-level lambdas, so every recomposition hands the same instances to
 * IconButton.
 */
private val openCallIcon: @Composable (() -> Unit) = {
  Icon(
    imageVector = XionIcons.call,
    contentDescription = "Открыть экран звонка",
  )
}
private val endCallIcon: @Composable (() -> Unit) = {
  Icon(
    imageVector = XionIcons.callEnd,
    contentDescription = "Завершить звонок",
    tint = MaterialTheme.colorScheme.error,
  )
}

/**
 * The game's call: while this room's call runs, open its screen or end it; otherwise call the
 * other players.
 */
@Composable
internal fun GameCallPanel(
    calls: CallEngine,
    chatId: String,
    chatTitle: String,
    isDirect: Boolean,
    targetIds: List<String>,
) {
    val state by calls.state.collectAsStateWithLifecycle()
    // A null state, or a call running in another room, counts as not in this call, so the panel
    // then offers to start a new one.
    val inCall = state?.active == true && state?.roomId == chatId
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (inCall) {
            IconButton(onClick = { calls.setScreenOpen(true) }, content = openCallIcon)
            IconButton(onClick = calls::leave, content = endCallIcon)
        } else {
            TextButton(onClick = { calls.startGameCall(chatId, chatTitle, isDirect, targetIds) }) {
                Icon(XionIcons.call, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Позвонить игрокам")
            }
        }
    }
}
