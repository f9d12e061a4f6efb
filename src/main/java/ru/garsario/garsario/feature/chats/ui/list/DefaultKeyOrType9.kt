/*
 * Function object that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.chats.ui.list

object DefaultKeyOrType9: (Any?) -> Nothing? {
	override fun invoke(it: Any?): Nothing? = null
}
