/*
 * Turns a key function taking index and item into the grid's index-only key by reading
 * items[index].
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

internal class StatusGridKey(
    private val key: (Int, StatusItem) -> Any,
    private val items: List<StatusItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
