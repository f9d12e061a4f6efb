/*
 * Turns any flow into Unit signals, one per upstream value, dropping the values; collection
 * follows the upstream.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits [Unit] for every value of [flow]. */
class AutoMediaDownloads090SpecialMap3(
    private val flow: Flow<*>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect { collector.emit(Unit) }
    }
}
