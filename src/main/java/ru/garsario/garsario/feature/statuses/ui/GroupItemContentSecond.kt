/*
 * Renders the group at a lazy-list index through AuthorRow, passing the seen set, the three
 * callbacks and the scope's motionItem result.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.motion.motionItem

private class GroupItemContentSecond(
    private val items: List<StatusAuthorGroup>,
    private val seen: Set<String>,
    private val names: Map<String, String>,
    private val onOpen: (StatusAuthorGroup) -> Unit,
    private val onMenu: (StatusAuthorGroup) -> Unit,
    private val onMenuBounds: (StatusAuthorGroup) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // The name is looked up by the latest status's author id and is null when the map has no
        // entry.
        AuthorRow(group, seen, names[group.latest.author.id], onOpen, onMenu, scope.motionItem(), onMenuBounds)
    }
}
