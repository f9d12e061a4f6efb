/*
 * Turns an item-level contentType selector into an index-level one: the index picks items[index],
 * then the selector runs on that item.
 */
package ru.garsario.garsario.feature.themes.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(items[index])
    }
}
