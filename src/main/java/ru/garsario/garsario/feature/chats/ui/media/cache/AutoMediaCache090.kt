/*
 * Contract for checking and filling an automatic media cache keyed by media kind and URL, with a
 * fence callback for stores.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File
import ru.garsario.garsario.core.storage.MediaKind090

internal interface AutoMediaCache090 {
    suspend fun contains(kind: MediaKind090, url: String, bytes: Long): Boolean

    suspend fun store(
        kind: MediaKind090,
        url: String,
        file: File,
        fence: (() -> Unit) -> Boolean,
    )
}
