package ru.garsario.garsario.feature.feed.ui

/** Ключ элемента по позиции (для реюза композиции ячеек). */
class ItemKeyAt(
    private val key: (PostItem) -> Any?,
    private val items: List<PostItem>,
) : (Int) -> Any? {
    /**
     * index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
