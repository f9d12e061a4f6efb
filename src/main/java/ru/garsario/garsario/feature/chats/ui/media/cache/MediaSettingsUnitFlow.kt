/*
 * Maps each media auto-download settings emission to Unit, telling collectors only that settings
 * were emitted.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090

internal class MediaSettingsUnitFlow(
    private val source: Flow<MediaAutoDownloadSettings090>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // No deduplication: one Unit per source value.
        source.collect { collector.emit(Unit) }
    }
}
