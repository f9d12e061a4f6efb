/*
 * Callback object that rejects one tree change request by calling decideTree on it with false.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

internal class RejectTreeAction(
    private val vm: FamilyModerationViewModel,
    private val r: TreeChangeRequest,
) : () -> Unit {
    override fun invoke() {
        vm.decideTree(r, false)
    }
}
