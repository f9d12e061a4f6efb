/*
 * Callback object that approves one join request by calling decideJoin on it with true.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.families.data.JoinRequest

internal class ApproveJoinAction(
    private val vm: FamilyModerationViewModel,
    private val r: JoinRequest,
) : () -> Unit {
    override fun invoke() {
        vm.decideJoin(r, true)
    }
}
