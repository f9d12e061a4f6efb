/*
 * Runs the admission refresh on the downloads object once per Unit it receives.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshAdmissionCollector(
    private val downloads: AutoMediaDownloads090,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The emitter waits until this returns.
        downloads.refreshAdmission()
    }
}
