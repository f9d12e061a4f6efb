/*
 * Animates the chat list back to its first item, index 0.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
