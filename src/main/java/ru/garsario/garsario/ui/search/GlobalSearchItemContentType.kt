/*
 * Returns contentType applied to the item at the given index.
 */
package ru.garsario.garsario.ui.search

internal class GlobalSearchItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
