/*
 * Looks up items[index] and returns the contentType for that item.
 */
package ru.garsario.garsario.ui.search

internal class GlobalSearchRowContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
