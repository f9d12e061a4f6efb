/*
 * Draws one media grid cell for the item at the given index and sends taps to the open callback.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

/** Ячейка сетки медиа: по нажатию открывает элемент. */
@Composable
private fun LazyGridItemScope.MediaGridItemContent(
    index: Int,
    items: List<GalleryItem>,
    onOpen: (GalleryItem) -> Unit,
) {
    // The item is read once, so the click lambda opens the same item that was drawn.
    val item = items[index]
    MediaCell(item) { onOpen(item) }
}
