/*
 * Adapts a per-mask span function into the index-based form a lazy grid's span callback takes. It
 * resolves the index against the captured list and runs the function in the given span scope.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.garsario.garsario.core.calls.effects.CallMask129

internal class CallEffectsSheet129SpanLookup(
    private val span: LazyGridItemSpanScope.(item: CallMask129) -> GridItemSpan,
    private val items: List<CallMask129>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
