/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package ru.garsario.garsario.feature.calls.screen

internal class ItemContentTypeLambda(
    private val contentType: (item: Any) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
