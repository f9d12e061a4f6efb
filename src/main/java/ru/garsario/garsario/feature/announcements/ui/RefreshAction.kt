/*
 * A no-argument action that triggers refresh on the held view model.
 */
package ru.garsario.garsario.feature.announcements.ui

private class RefreshAction(private val vm: AnnouncementsViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
