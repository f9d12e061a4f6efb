package ru.garsario.garsario.feature.chats.ui.chat

/** Тип содержимого элемента LazyColumn по индексу. */
internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if the index exceeds the size of items.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
