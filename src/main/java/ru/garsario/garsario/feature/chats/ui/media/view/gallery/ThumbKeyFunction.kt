/*
 * Turns a key function over index and item into a key lookup that takes only the thumbnail index.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

class ThumbKeyFunction(
    private val key: (Int, GalleryItem) -> Any,
    private val items: List<GalleryItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
