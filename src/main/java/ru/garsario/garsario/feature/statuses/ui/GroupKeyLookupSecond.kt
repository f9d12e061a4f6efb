/*
 * Maps a list index to the non-null key computed for that group.
 */
package ru.garsario.garsario.feature.statuses.ui

private class GroupKeyLookupSecond(
    private val key: (StatusAuthorGroup) -> Any,
    private val items: List<StatusAuthorGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
