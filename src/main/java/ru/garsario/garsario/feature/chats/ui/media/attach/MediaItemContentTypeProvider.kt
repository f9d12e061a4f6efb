package ru.garsario.garsario.feature.chats.ui.media.attach

// Тип содержимого ячейки медиа по индексу в списке.
internal class MediaItemContentTypeProvider(
    private val contentType: (LibraryMedia) -> Any?,
    private val items: List<LibraryMedia>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
