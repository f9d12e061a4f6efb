/*
 * Applies key to items[index]. An index outside the list throws.
 */
package ru.garsario.garsario.ui.search

internal class GlobalSearchItemKey(val key: (Any) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
