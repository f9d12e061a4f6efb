/*
 * Wraps a content-type lambda that takes an item so that it can be called with a grid index
 * instead.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

class GridItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(name: Int): Any? = contentType(items[name])
}
