/*
 * Maps each emitted set of any element type to Unit, signalling only an arrival.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetUnitFlow(
    private val source: Flow<Set<*>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Empty sets still emit Unit.
        source.collect { collector.emit(Unit) }
    }
}
