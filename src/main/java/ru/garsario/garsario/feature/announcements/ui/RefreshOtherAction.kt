/*
 * Identical to RefreshAction: invoking it calls refresh on the view model.
 */
package ru.garsario.garsario.feature.announcements.ui

private class RefreshOtherAction(private val vm: AnnouncementsViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
