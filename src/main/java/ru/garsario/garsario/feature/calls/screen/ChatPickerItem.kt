/*
 * Draws row i of items as a full-width button titled from the chat and the local names in names; a
 * tap sets targets to null and completes chosen with the chat's id for whoever awaits it.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CompletableDeferred
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.recipientWithLocalName
import ru.garsario.garsario.ui.motion.TextButton

private class ChatPickerItem(
    private val items: List<ChatSummary>,
    private val chosen: CompletableDeferred<String>,
    private val targets: MutableState<List<ChatSummary>?>,
    private val names: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val chat = items[i]
        // A repeated tap calls complete again, which leaves an already completed deferred
        // unchanged.
        TextButton(onClick = {
            targets.value = null
            chosen.complete(chat.id)
        }, modifier = Modifier.fillMaxWidth()) {
            val nicks by names
            // Falls back to "Чат" when no title is derived.
            Text(text = recipientWithLocalName(chat, nicks).title ?: "Чат")
        }
    }
}
