/*
 * Sets a thumbnail's accessibility description and selected state from its item, its position and
 * the list size.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

internal class ThumbSemantics(
    private val item: GalleryItem,
    private val index: Int,
    private val items: List<GalleryItem>,
    private val isSelected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The position is one-based: index 0 of 4 items passes 1 and 4 to GalleryTexts.thumb.
        semantics.contentDescription = GalleryTexts.thumb(item.isVideo, index + 1, items.size)
        semantics.selected = isSelected
    }
}
