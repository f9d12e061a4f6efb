package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** (MutablePreferences) -> Unit. Fail-closed: [stillOwner] проверяется внутри
 *  транзакции, чтобы id не попал в набор просмотренных другого владельца.
 *  Набор чужого владельца отбрасывается, хранятся последние 5000 id. */
internal class MarkStatusSeenAction(
    private val stillOwner: () -> Boolean,
    private val owner: String,
    private val id: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Returns before any write, so the stored owner and set stay as they were.
        if (!stillOwner()) return
        val existing = if (preferences[LocalSettings.KEY_STATUS_SEEN_OWNER] == owner) {
            preferences[LocalSettings.KEY_STATUS_SEEN].orEmpty()
        } else {
            emptySet()
        }
        preferences[LocalSettings.KEY_STATUS_SEEN_OWNER] = owner
        // Order follows the set, oldest first. At 5000 ids, adding a new one drops the oldest. An
        // id already present keeps its old position.
        preferences[LocalSettings.KEY_STATUS_SEEN] =
            (existing + id).toList().takeLast(5000).toSet()
    }
}
