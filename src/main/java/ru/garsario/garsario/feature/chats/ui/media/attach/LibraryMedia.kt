package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

/**
 * Один файл медиатеки: [uri], признак [video], альбом ([albumId], [album])
 * и длительность [durationMs].
 */
data class LibraryMedia(
    val uri: Uri,
    val video: Boolean,
    val albumId: String,
    val album: String,
    val durationMs: Long,
)
