package ru.garsario.garsario.feature.feed.ui

/** Тип контента для реюза ленивым списком. */
class ItemContentTypeAt(
    private val contentType: (PostItem) -> Any?,
    private val items: List<PostItem>,
) : (Int) -> Any? {
    /**
     * index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
