/*
 * Index-based key lookup: applies the key selector to items[index], so an out-of-range index
 * throws.
 */
package ru.garsario.garsario.feature.themes.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])
}
