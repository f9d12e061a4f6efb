/*
 * Matches the row's key against the visible laid-out items, so the check turns false once that row
 * scrolls off.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/** Видна ли строка YouTube в списке. */
internal class YoutubeVisibleCheck(private val listState: LazyListState, private val row: ChatRow) : () -> Boolean {
    override fun invoke() = listState.layoutInfo.visibleItemsInfo.any { it.key == row.key }
}
