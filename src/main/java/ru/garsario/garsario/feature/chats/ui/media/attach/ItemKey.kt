/*
 * Maps an index to the key computed from the item at that index.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
