/*
 * Adapts a per-item content-type lambda into an index lookup over items; an index outside the list
 * throws.
 */
package ru.garsario.garsario.feature.announcements.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
