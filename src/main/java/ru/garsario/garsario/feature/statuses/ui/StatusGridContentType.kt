/*
 * Gives every status grid index the same null content type, so all tiles share one type.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

internal class StatusGridContentType(
    private val items: List<StatusItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
