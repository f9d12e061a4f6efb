/*
 * Maps an index to the key function applied to that item in items.
 */
package ru.garsario.garsario.feature.families.ui

internal class TreeRequestKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
