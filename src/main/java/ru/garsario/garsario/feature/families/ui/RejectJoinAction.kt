/*
 * Callback object that rejects one join request by calling decideJoin on it with false.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.families.data.JoinRequest

internal class RejectJoinAction(
    private val vm: FamilyModerationViewModel,
    private val r: JoinRequest,
) : () -> Unit {
    override fun invoke() {
        vm.decideJoin(r, false)
    }
}
