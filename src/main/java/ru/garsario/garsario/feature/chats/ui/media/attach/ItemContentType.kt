/*
 * Maps an index to contentType applied to the item there; out-of-range indices throw.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
