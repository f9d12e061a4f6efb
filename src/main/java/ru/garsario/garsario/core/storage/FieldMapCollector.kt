/*
 * Sits between a Preferences flow and a typed collector and turns each frame into one field value.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Транслирует Preferences-кадры в T; null → default. */
internal class FieldMapCollector<T>(
    private val downstream: FlowCollector<T>,
    private val read: (Preferences) -> T?,
    private val default: T,
) : FlowCollector<Preferences?> {
    override suspend fun emit(value: Preferences?) {
        // Both a null frame and a null read result give default; a missing key therefore yields
        // default.
        downstream.emit(value?.let(read) ?: default)
    }
}
