package ru.garsario.garsario.feature.chats.ui.media.attach

// Ключ ячейки альбома по индексу в списке.
internal class AlbumItemKeyProvider(
    private val key: (Map.Entry<String, List<LibraryMedia>>) -> Any,
    private val items: List<Map.Entry<String, List<LibraryMedia>>>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key comes from the album entry at that position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
