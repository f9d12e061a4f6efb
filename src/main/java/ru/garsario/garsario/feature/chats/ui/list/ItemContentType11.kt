/*
 * Maps an index to the contentType of that list item; out-of-range indexes throw.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ItemContentType11(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>,
): (Int) -> Any? {
	override fun invoke(it: Int): Any? = contentType(items[it])
}
