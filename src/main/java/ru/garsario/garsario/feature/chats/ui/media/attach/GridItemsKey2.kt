/*
 * Looks up the item at an index and returns key's result for it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

class GridItemsKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(name: Int): Any = key(items[name])
}
