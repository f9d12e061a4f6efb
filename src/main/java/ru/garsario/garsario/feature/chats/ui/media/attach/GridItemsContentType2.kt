/*
 * Looks up the item at a grid index and returns the content type the lambda gives for it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

class GridItemsContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(name: Int): Any? = contentType(items[name])
}
