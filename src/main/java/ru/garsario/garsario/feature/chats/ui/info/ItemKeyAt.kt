/*
 * Turns a per-item key function into a lookup by position.
 */
package ru.garsario.garsario.feature.chats.ui.info

/** Ключ элемента по индексу. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
