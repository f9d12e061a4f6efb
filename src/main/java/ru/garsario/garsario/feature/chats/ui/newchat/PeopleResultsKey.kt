/*
 * Maps a lazy-list index to the key of the item at that position.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

internal class PeopleResultsKey(
    private val key: (UserPick) -> Any,
    private val items: List<UserPick>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
