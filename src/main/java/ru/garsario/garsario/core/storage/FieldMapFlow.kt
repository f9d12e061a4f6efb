/*
 * Cold flow that reads one typed field from a Preferences flow; each collection subscribes to
 * source again.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Поле из Preferences в реактивном потоке; нет значения → default. */
internal class FieldMapFlow<T>(
    private val source: Flow<Preferences?>,
    private val read: (Preferences) -> T?,
    private val default: T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // There is no distinct filtering, so every upstream frame, even an unchanged one, produces
        // a downstream emission.
        source.collect(FieldMapCollector(collector, read, default))
    }
}
