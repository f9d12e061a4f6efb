/*
 * A no-argument action that calls openProposals on the held view model.
 */
package ru.garsario.garsario.feature.announcements.ui

private class OpenProposalsAction(private val vm: AnnouncementsViewModel) : () -> Unit {
    override fun invoke() = vm.openProposals()
}
