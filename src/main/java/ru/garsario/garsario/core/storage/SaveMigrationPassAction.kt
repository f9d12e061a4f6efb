/*
 * Records one finished migration pass in a mutable snapshot; the done flag, the legacy snapshot
 * and the imported ids are always written, and the stamp only when it is given.
 */
package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** (MutablePreferences) -> Unit.
 *  Отмечает миграцию выполненной и сохраняет её результаты. */
internal class SaveMigrationPassAction(
    private val stamp: Long?,
    private val snapshot: String,
    private val importedIds: Set<String>,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[LocalSettings.KEY_MIGRATED] = true
        stamp?.let { preferences[LocalSettings.KEY_MIGRATION_STAMP] = it }
        preferences[LocalSettings.KEY_LEGACY_SNAPSHOT] = snapshot
        // This replaces the stored id set instead of merging with it.
        preferences[LocalSettings.KEY_IMPORTED_OUTBOX] = importedIds
    }
}
