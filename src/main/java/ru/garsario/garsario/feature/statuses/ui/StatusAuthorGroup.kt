/*
 * Groups statuses under a key. The latest status is the last item, and read state is checked
 * against a set of viewed ids.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

data class StatusAuthorGroup(val key: String, val items: List<StatusItem>) {
    /**
     * Throws on an empty list, as firstUnread does.
     */
    val latest: StatusItem get() = items.last()
    fun seen(ids: Set<String>): Boolean = items.all { it.id in ids }
    /** Первый непросмотренный, иначе первый. */
    fun firstUnread(ids: Set<String>): StatusItem =
        items.firstOrNull { it.id !in ids } ?: items.first()
}
