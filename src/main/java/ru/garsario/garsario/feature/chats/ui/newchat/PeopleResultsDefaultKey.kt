/*
 * A key function that ignores its argument and returns null.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

internal object PeopleResultsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
