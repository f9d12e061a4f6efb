package ru.garsario.garsario.feature.chats.ui.media.editor

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Сессия редактора: держит список фото, текущий выбор (по [EditorPhoto.id])
 * и кэши bitmap.
 */
class PhotoEditorSession {
    /** Все фото сессии; правки хранятся здесь по id. */
    val photos = mutableStateListOf<EditorPhoto>()

    // ID текущего просматриваемого/редактируемого фото (state, чтобы рекомпозиция сразу).
    var currentId: Long? by mutableStateOf(null)
        /**
         * Only select changes this, so the preview cache is pruned on every switch.
         */
        private set

    /**
     * Falls back to the first photo when currentId is null or stale. It is null only when the list
     * is empty.
     */
    val current: EditorPhoto?
        get() = photos.firstOrNull { it.id == currentId } ?: photos.firstOrNull()

    // Режим HD-качества.
    var hd: Boolean by mutableStateOf(false)

    // Кэш декодированных bitmap для превью и миниатюр. Preview — один (текущий); миниатюры
    // кэшируются все. Ключи — [EditorPhoto.id].
    internal val previews = mutableStateMapOf<Long, Bitmap>()
    internal val thumbs = mutableStateMapOf<Long, Bitmap>()

    /** Есть ли у какого-либо фото правки или подпись. */
    val hasChanges: Boolean
        get() = photos.any { !it.edits.isEmpty() || it.caption.isNotBlank() }

    /** Добавляет фото и делает первое из них текущим. */
    fun add(list: List<EditorPhoto>) {
        if (list.isEmpty()) return
        this.photos.addAll(list)
        select(list.first().id)
    }

    /** Выбирает фото по id как текущее. Смена текущего фото инвалидирует preview-кэш. */
    fun select(id: Long) {
        currentId = id
        // The keys are copied into a list before removal, so the map is not changed mid-iteration.
        // Only the new id's preview survives.
        previews.keys.filter { it != id }.forEach { previews.remove(it) }
    }

    /** Удаляет фото по id и сдвигает выбор; возвращает удалённое (или null). */
    fun remove(id: Long): EditorPhoto? {
        val index = photos.indexOfFirst { it.id == id }
        if (index < 0) return null
        val removed = photos.removeAt(index)
        previews.remove(id)
        thumbs.remove(id)
        if (currentId == id) {
            // Selects the photo now at the same index, or the new last one. For example, removing
            // index 2 of 3 selects index 1. If the list becomes empty, currentId keeps the removed
            // id.
            photos.getOrNull(index.coerceAtMost(photos.size - 1))?.let { select(it.id) }
        }
        return removed
    }

    /** Заменяет фото с данным id результатом [f]. */
    fun update(id: Long, f: (EditorPhoto) -> EditorPhoto) {
        val index = photos.indexOfFirst { it.id == id }
        // An unknown id leaves the list unchanged.
        if (index >= 0) photos[index] = f(photos[index])
    }

    /** Применяет [f] к правкам фото (по id). */
    fun edit(id: Long, f: (PhotoEdits) -> PhotoEdits) =
        update(id) { it.copy(edits = f(it.edits)) }
}
