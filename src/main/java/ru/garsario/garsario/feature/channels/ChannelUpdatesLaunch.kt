/*
 * Loads channel id, then keeps it fresh from two sources: a launched polling loop and socket
 * events collected from the view model's updates.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelUpdatesLaunch(private val vm: ChannelsViewModel, private val id: String) {
    suspend fun invoke(scope: CoroutineScope) {
        vm.open(id)
        scope.launch { PollChannelRefresh(vm, id).invoke(this) }
        // Collecting suspends this call, so the poller has to be launched before this line or it
        // would never start.
        vm.updates.collect(UpdatesCollector(id, vm))
    }
}
