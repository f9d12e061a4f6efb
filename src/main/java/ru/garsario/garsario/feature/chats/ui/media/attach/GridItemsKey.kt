/*
 * Turns a grid index into a key by applying key to items[index].
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

class GridItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(name: Int): Any = key(items[name])
}
