/*
 * Reloads the channel through open every 900,000 ms, forever, until the enclosing coroutine is
 * cancelled.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PollChannelRefresh(private val vm: ChannelsViewModel, private val id: String) {
    suspend fun invoke(scope: CoroutineScope) {
        // Fallback refresh every 15 minutes
        while (true) {
            // The wait comes before the reload, so the first load is left to the caller.
            delay(900_000L)
            vm.open(id)
        }
    }
}
