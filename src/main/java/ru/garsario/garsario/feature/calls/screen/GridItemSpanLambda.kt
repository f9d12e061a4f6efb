/*
 * Maps a grid index to a span by calling the item-based span function with items[index]. It passes
 * on the same LazyGridItemSpanScope receiver, so span can read maxLineSpan.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.garsario.garsario.core.calls.effects.CallBackground129

internal class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope.(item: Any) -> GridItemSpan),
    private val items: List<CallBackground129>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
