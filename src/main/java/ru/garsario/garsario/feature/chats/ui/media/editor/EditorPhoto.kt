package ru.garsario.garsario.feature.chats.ui.media.editor

import android.net.Uri

/**
 * Одно фото в наборе: исходный URI [source], путь к собственной копии фото [ownedPath] (если она
 * есть), правки и подпись.
 */
data class EditorPhoto(
    val id: Long,
    val source: Uri,
    val ownedPath: String? = null,
    val edits: PhotoEdits = PhotoEdits(),
    val caption: String = "",
)
