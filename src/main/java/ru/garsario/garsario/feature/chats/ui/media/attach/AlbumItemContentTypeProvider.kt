package ru.garsario.garsario.feature.chats.ui.media.attach

// Тип содержимого ячейки альбома по индексу в списке.
internal class AlbumItemContentTypeProvider(
    private val contentType: (Map.Entry<String, List<LibraryMedia>>) -> Any?,
    private val items: List<Map.Entry<String, List<LibraryMedia>>>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null result from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
