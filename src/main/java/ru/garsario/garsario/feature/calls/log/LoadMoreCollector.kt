/*
 * Calls onLoadMore for each emitted index that is not negative, but only while the state given at
 * construction has a nextBefore value.
 */
package ru.garsario.garsario.feature.calls.log

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val state: CallsLogViewModel.UiState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value < 0 || state.nextBefore == null) return
        onLoadMore()
    }
}
