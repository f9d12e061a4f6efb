/*
 * Renders one chat row of a lazy list by index. It reads the chat at that position and checks it
 * against the shared selection state. It then draws a pick row whose click toggles that chat's id
 * in the view model.
 */
package ru.garsario.garsario.feature.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.garsario.garsario.feature.chats.data.ChatSummary

    internal class ShareChatRowItem(
        private val items: List<ChatSummary>,
        private val vm: ShareViewModel,
        private val selected: State<Set<String>>,
    ) : @Composable LazyItemScope.(Int) -> Unit {
        @Composable
        override fun invoke(
            p1: LazyItemScope,
            idx: Int,
        ) {
            val c = items[idx]
            // Reading selected.value here ties this row to the selection state, so the row updates
            // when a toggle changes the set.
            val sel = c.isSelected(selected.value)
            ChatPickRow(
                chat = c,
                selected = sel,
                onClick = { vm.toggle(c.id) },
            )
        }
    }
