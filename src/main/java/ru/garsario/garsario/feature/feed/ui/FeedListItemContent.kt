/*
 * Renders one feed cell: the lazy list passes an index, the post at that position is looked up and
 * drawn as a PostCard whose callbacks all report that post.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ячейка ленты: карточка поста по позиции в списке. */
class FeedListItemContent(
    private val items: List<PostItem>,
    private val onLike: (PostItem) -> Unit,
    private val onComments: (PostItem) -> Unit,
    private val onDelete: (PostItem) -> Unit,
    private val onOpenPhoto: (PostItem, Int) -> Unit,
    private val onReport: (PostItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        PostCard(
            item = item,
            onLike = { onLike(item) },
            onComments = { onComments(item) },
            onDelete = { onDelete(item) },
            onOpenPhoto = { pos -> onOpenPhoto(item, pos) },
            onReport = { onReport(item) },
        )
    }
}
