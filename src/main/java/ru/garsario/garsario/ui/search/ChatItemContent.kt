/*
 * Draws one chat row of a lazy list. It takes the chat at the given index and derives its title,
 * avatar and user id. The click handler is kept in the composer's remembered slot, so it survives
 * recomposition.
 */
package ru.garsario.garsario.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function4
import ru.garsario.garsario.feature.chats.data.ChatSummary

class ChatItemContent(
    private val items: List<ChatSummary>,
    private val onChat: (ChatSummary) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val chat = items[index]
        // A null title and an empty or blank title both fall back to the same fixed label.
        val title = chat.title?.ifBlank { "Чат" } ?: "Чат"
        val avatar = chat.avatarUrl
        // A user id is passed only for a direct chat whose peer is not blocked, and every other
        // chat gets null.
        val userId = if (chat.isDirect && !chat.peerBlocked) chat.peerId else null
        // Click handler is re-created only when the callback or the chat changes
        val invalid = composer.changed(onChat) or composer.changedInstance(chat)
        var remembered = composer.rememberedValue()
        // Composer.Empty marks a slot that was never written, so the first composition always
        // builds a handler.
        if (invalid || remembered === Composer.Empty) {
            remembered = ChatRowClick(onChat, chat)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val click = remembered as () -> Unit

        SearchDirectoryRow093(
            title = title,
            subtitle = null,
            avatar = avatar,
            userId = userId,
            onClick = click,
            composer = composer,
            changed = 48,
        )
    }
}
