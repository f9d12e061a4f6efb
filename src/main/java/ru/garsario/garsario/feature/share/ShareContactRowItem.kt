/*
 * Renders one contact row of a lazy list by index. The row counts as selected when the selection
 * holds either a "contact:" entry for this contact or the id of its direct chat. Clicking always
 * passes the contact id to toggleContact, even when the selection came through the chat.
 */
package ru.garsario.garsario.feature.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.contacts.data.MatchedContact

    internal class ShareContactRowItem(
        private val items: List<MatchedContact>,
        private val directChats: Map<String, ChatSummary>,
        private val vm: ShareViewModel,
        private val selected: State<Set<String>>,
    ) : @Composable LazyItemScope.(Int) -> Unit {
        @Composable
        override fun invoke(
            p1: LazyItemScope,
            idx: Int,
        ) {
            val c = items[idx]
            // A blank display name falls back to the login label, so the title is blank only when
            // both are.
            val label = c.displayName.ifBlank { c.loginLabel }
            // Selected either as a contact or through its existing direct chat
            val sel =
                "contact:${c.id}" in selected.value ||
                    (directChats[c.id]?.id?.let { it in selected.value } ?: false)
            RecipientPickRow(
                title = label,
                loginLabel = c.loginLabel,
                avatarUrl = c.avatarUrl,
                avatarKey = c.id,
                selected = sel,
                onClick = { vm.toggleContact(c.id) },
            )
        }
    }
