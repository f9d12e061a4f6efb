/*
 * Adapts a span function that works on album entries to the index-based span callback of a lazy
 * grid. It does this by looking up the entry in `items` at the given index.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Ширина ячейки альбома в сетке по индексу в списке.
internal class AlbumItemSpanProvider(
    private val span: (LazyGridItemSpanScope, Map.Entry<String, List<LibraryMedia>>) -> GridItemSpan,
    private val items: List<Map.Entry<String, List<LibraryMedia>>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
