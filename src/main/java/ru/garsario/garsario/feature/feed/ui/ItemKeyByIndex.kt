/*
 * Turns a per-item key function into an index lookup: index i yields key(items[i]).
 */
package ru.garsario.garsario.feature.feed.ui

private class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
