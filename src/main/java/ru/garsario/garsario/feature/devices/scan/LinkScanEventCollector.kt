/*
 * Handles scan events collected from a flow. Vibrate calls vibrate with the context, and Finish
 * passes its message to the finish callback, which is read from State on each emit.
 */
package ru.garsario.garsario.feature.devices.scan

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LinkScanEventCollector(
    private val context: Context,
    private val onFinishNow: State<(String) -> Unit>,
) : FlowCollector<LinkScanViewModel.Event> {
    override suspend fun emit(value: LinkScanViewModel.Event) {
        when (value) {
            LinkScanViewModel.Event.Vibrate -> vibrate(context)
            is LinkScanViewModel.Event.Finish -> onFinishNow.value.invoke(value.message)
        }
    }
}
