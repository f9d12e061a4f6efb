/*
 * Keeps a device-local set of favorite message ids in Preferences DataStore: ids streams the
 * stored set, and toggle flips one id's membership inside a single edit transaction and reports
 * the resulting state.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** Локальное «избранное» фото/видео полноэкранного просмотрщика. Храним
 *  id сообщений в DataStore на устройстве. */
@Singleton
class MediaFavorites @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val store: DataStore<Preferences>
        get() = context.mediaFavorites

    /**
     * A failed read emits one empty set instead of an error, and a missing key also maps to an
     * empty set.
     */
    val ids: Flow<Set<String>> = store.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY] ?: emptySet() }

    /** Возвращает true, если после вызова id в избранном. */
    suspend fun toggle(messageId: String): Boolean {
        var nowFav = false
        // nowFav is assigned inside the edit transform and read after edit returns; e.g. toggling
        // "7" on {"7"} writes {} and returns false.
        store.edit { prefs ->
            val current = prefs[KEY] ?: emptySet()
            nowFav = messageId !in current
            prefs[KEY] = if (nowFav) current + messageId else current - messageId
        }
        return nowFav
    }

    private companion object {
        val KEY = stringSetPreferencesKey("message_ids")
    }
}
