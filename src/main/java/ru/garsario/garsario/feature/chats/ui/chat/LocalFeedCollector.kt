/*
 * Emits a single Unit into the given collector, then returns.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun localFeedCollector(collector: FlowCollector<Unit>) {
    collector.emit(Unit)
}
