/*
 * Maps a grid index to a key by applying the item-based key function to items[index].
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.effects.CallBackground129

internal class GridItemKeyLambda(
    private val key: (item: Any) -> Any,
    private val items: List<CallBackground129>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
