/*
 * Returns null for every item, null included, whatever it holds.
 */
package ru.garsario.garsario.ui.search

internal object GlobalSearchDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
