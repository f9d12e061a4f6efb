/*
 * Resets the channels model on every emitted value, null included, whatever the value is.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsViewModelResetCollector(
    private val model: ChannelsViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Cancel the running task before resetting, so it stops before the state is replaced.
        model.taskJob?.cancel()
        model.mutable.value = ChannelsViewModel.State()
    }
}
