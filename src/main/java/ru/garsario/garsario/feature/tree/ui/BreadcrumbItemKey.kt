/*
 * Builds lazy-list keys by passing each index and its item to key.
 */
package ru.garsario.garsario.feature.tree.ui

internal class BreadcrumbItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
