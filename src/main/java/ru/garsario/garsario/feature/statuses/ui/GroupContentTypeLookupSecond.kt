/*
 * Maps a list index to contentType of the group there, which may be null.
 */
package ru.garsario.garsario.feature.statuses.ui

private class GroupContentTypeLookupSecond(
    private val contentType: (StatusAuthorGroup) -> Any?,
    private val items: List<StatusAuthorGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
