/*
 * Adapts a flow of call summaries into a flow of their active flags, emitting one Boolean per
 * summary, in order.
 */
package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.calls.CallSummary

class ActiveMapFlow(private val source: Flow<CallSummary>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { summary -> collector.emit(summary.active) }
    }
}
