/*
 * Maps a flow of AppSettings to a flow of each value's heritageImageUrl, which may be null.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.settings.data.AppSettings

private class SpecialMap2(private val flow: Flow<AppSettings>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect call collects the upstream flow again.
        flow.collect(SpecialMap2Collector<AppSettings>(collector))
    }
}
