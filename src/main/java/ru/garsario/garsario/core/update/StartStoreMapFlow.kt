package ru.garsario.garsario.core.update

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.calls.CallSummary

/** Поток сводок звонков, переведённый в поток «идёт ли звонок». */
class StartStoreMapFlow(private val upstream: Flow<CallSummary>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream anew around the given collector, and nothing is cached.
        upstream.collect(StartStoreMapCollector(collector))
    }
}
