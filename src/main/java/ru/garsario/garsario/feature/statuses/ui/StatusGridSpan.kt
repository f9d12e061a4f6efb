/*
 * Adapts a span function that also needs the status item to the lazy grid span callback, which
 * supplies only scope and index.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.garsario.garsario.feature.statuses.data.StatusItem

internal class StatusGridSpan(
    private val span: (LazyGridItemSpanScope, Int, StatusItem) -> GridItemSpan,
    private val items: List<StatusItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The item is read at call time, so the index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
