package ru.garsario.garsario.feature.contacts.ui

// Отдаёт contentType элемента LazyColumn items по его индексу.
internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, otherwise it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
