package ru.garsario.garsario.feature.statuses.ui

import java.time.Instant
import ru.garsario.garsario.feature.statuses.data.StatusItem

/** Groups statuses by author, oldest first within a group and the group with the newest status first. */
fun statusAuthors(items: List<StatusItem>): List<StatusAuthorGroup> {
    // Repeated ids keep the first occurrence. A blank author id gets a per-status key, so such
    // statuses never merge into one group.
    val unique = items
        .distinctBy { it.id }
        .groupBy { item -> item.author.id.ifBlank { "status:${item.id}" } }
        .map { (key, group) ->
            StatusAuthorGroup(
                key = key,
                items = group.sortedWith(compareBy<StatusItem> { it.createdAt ?: Instant.EPOCH }.thenBy { it.id }),
            )
        }
    // A missing createdAt sorts as EPOCH, and ties fall back to key, so equal times keep a fixed
    // order.
    return unique.sortedWith(compareByDescending<StatusAuthorGroup> { it.latest.createdAt ?: Instant.EPOCH }.thenBy { it.key })
}
