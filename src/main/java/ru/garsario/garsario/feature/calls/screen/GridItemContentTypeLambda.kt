/*
 * Maps a grid index to a content type by applying the item-based contentType function to
 * items[index].
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.effects.CallBackground129

internal class GridItemContentTypeLambda(
    private val contentType: (item: Any) -> Any?,
    private val items: List<CallBackground129>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
