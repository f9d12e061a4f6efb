/*
 * A flow collector that passes each emitted value straight to the onEmit callback.
 */
package ru.garsario.garsario.feature.announcements.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LambdaFlowCollector(
    private val onEmit: (Any) -> Unit,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) = onEmit(value)
}
