package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.calls.CallSummary

/** Из сводки звонков дальше уходит только флаг «идёт ли звонок». */
class StartStoreMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<CallSummary> {
    override suspend fun emit(value: CallSummary) {
        // Every summary is forwarded, and repeated equal flags are not filtered out.
        downstream.emit(value.active)
    }
}
