/*
 * Lets a span function written for single media serve a lazy grid's index-based span callback. The
 * media passed on is `items` at the grid's index.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Ширина ячейки медиа в сетке по индексу в списке.
internal class MediaItemSpanProvider(
    private val span: (LazyGridItemSpanScope, LibraryMedia) -> GridItemSpan,
    private val items: List<LibraryMedia>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
