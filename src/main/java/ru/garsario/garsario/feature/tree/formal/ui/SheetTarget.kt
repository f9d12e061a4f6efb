package ru.garsario.garsario.feature.tree.formal.ui

import ru.garsario.garsario.feature.tree.formal.data.TreePerson

/**
 * Mode of the person sheet: add a new relative or edit an existing one.
 */
internal sealed interface SheetTarget {
    /**
     * Add carries no person; Edit carries the person being edited.
     */
    data object Add : SheetTarget
    data class Edit(val person: TreePerson) : SheetTarget
}
