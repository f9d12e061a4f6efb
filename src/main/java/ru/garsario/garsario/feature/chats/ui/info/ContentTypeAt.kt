/*
 * Turns a per-item content type function into a lookup by position.
 */
package ru.garsario.garsario.feature.chats.ui.info

/** Тип контента элемента по индексу. */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
