/*
 * Maps a list index to a key by applying key to items[index].
 */
package ru.garsario.garsario.feature.calls.screen

internal class ItemKeyLambda(
    private val key: (item: Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
