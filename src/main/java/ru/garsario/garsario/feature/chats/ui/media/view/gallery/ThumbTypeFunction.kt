package ru.garsario.garsario.feature.chats.ui.media.view.gallery

class ThumbTypeFunction(
    private val items: List<GalleryItem>,
) : (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning null.
     */
    override fun invoke(index: Int): Any? {
        // All thumbnails share one content type; only the index is checked.
        items[index]
        return null
    }
}
