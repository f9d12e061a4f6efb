package ru.garsario.garsario.feature.chats.ui.media.attach

// Ключ ячейки медиа по индексу в списке.
internal class MediaItemKeyProvider(
    private val key: (LibraryMedia) -> Any,
    private val items: List<LibraryMedia>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key comes from the item at that position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
