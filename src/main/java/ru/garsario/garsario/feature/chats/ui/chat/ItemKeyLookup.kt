package ru.garsario.garsario.feature.chats.ui.chat

/** Ключ элемента LazyColumn по индексу. */
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if the index exceeds the size of items.
     */
    override fun invoke(i: Int) = key(items[i])
}
