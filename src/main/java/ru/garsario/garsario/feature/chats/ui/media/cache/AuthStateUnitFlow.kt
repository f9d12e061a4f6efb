/*
 * Turns every auth state emission into Unit, signalling only that one arrived.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState

internal class AuthStateUnitFlow(
    private val source: Flow<AuthState>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // One Unit per source value, with no deduplication.
        source.collect { collector.emit(Unit) }
    }
}
