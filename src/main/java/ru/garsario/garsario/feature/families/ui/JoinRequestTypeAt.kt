/*
 * Maps an index to the possibly null content type of that item.
 */
package ru.garsario.garsario.feature.families.ui

internal class JoinRequestTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
