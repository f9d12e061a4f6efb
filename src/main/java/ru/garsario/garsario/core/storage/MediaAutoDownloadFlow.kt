/*
 * Turns a preferences flow into a flow of media auto-download settings: each collection subscribes
 * to the upstream and re-reads the settings from every snapshot it emits.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the media auto-download settings. */
class MediaAutoDownloadFlow(
    private val upstream: Flow<Preferences>,
    private val settings: LocalSettings,
) : Flow<MediaAutoDownloadSettings090> {
    override suspend fun collect(
        collector: FlowCollector<MediaAutoDownloadSettings090>,
    ) {
        // Nothing is cached or deduplicated, so an unchanged snapshot still produces a fresh read
        // downstream.
        upstream.collect { preferences ->
            collector.emit(settings.readMediaAutoDownload090(preferences))
        }
    }
}
