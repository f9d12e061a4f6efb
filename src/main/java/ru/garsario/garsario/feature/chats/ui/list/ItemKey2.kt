/*
 * Maps an index to the key of that list item; out-of-range indexes throw.
 */
package ru.garsario.garsario.feature.chats.ui.list

class ItemKey2(
	private val key: (Any?) -> Any?,
	private val items: List<*>,
): (Int) -> Any? {
	override fun invoke(it: Int): Any? = key(items[it])
}
