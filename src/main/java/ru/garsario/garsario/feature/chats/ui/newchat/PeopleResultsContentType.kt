/*
 * Maps a lazy-list index to a content type by applying contentType to the item there.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

internal class PeopleResultsContentType(
    private val contentType: (UserPick) -> Any?,
    private val items: List<UserPick>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
