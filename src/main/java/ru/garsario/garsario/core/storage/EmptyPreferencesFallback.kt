/*
 * Error handler for a Preferences flow that emits an empty snapshot, so collectors receive
 * defaults instead of the failure.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

/** Сигнат.: (FlowCollector<Preferences>, Throwable) -> Unit — эмитит пустой снэпшот. */
internal class EmptyPreferencesFallback {
    /**
     * The throwable is never inspected, so every error type is handled the same way.
     */
    suspend operator fun invoke(collector: FlowCollector<in Preferences>, e: Throwable) {
        collector.emit(emptyPreferences())
    }
}
