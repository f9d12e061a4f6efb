/*
 * Holds the full history split into media, links and documents, with every list empty by default.
 */
package ru.garsario.garsario.feature.chats.ui.info

import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

/** Полная история, разложенная по разделам. */
data class ChatMediaIndex(
    val media: List<GalleryItem> = emptyList(),
    val links: List<LinkEntry> = emptyList(),
    val docs: List<DocEntry> = emptyList(),
) {
    /**
     * Recomputed on each read: for example, 2 media and 1 link give 3.
     */
    val total: Int get() = media.size + links.size + docs.size
}
