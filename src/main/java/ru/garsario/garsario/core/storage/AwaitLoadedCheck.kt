package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.Preferences

/** Сигнат.: (Preferences?) -> Boolean — true, как только снэпшот загружен. */
internal class AwaitLoadedCheck {
    /**
     * A null snapshot means not loaded yet; an empty but non-null snapshot already counts as
     * loaded.
     */
    suspend operator fun invoke(preferences: Preferences?): Boolean = preferences != null
}
